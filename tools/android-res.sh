#!/usr/bin/env bash
# Runs in generate-sources (exec-maven-plugin), after maven-dependency-plugin copied
# every AAR of the project (all scopes) into <build>/aar. It
#  - unpacks each AAR's classes.jar and libs/*.jar into <build>/classes, so javac,
#    surefire and Robolectric see the library classes (Maven puts no AAR on a class path);
#  - compiles the app's res/ and every AAR's res/ with Debian's aapt2 and links them
#    into <build>/resources.ap_ against Debian's framework-res.apk (API 29) plus a tiny
#    framework-extra.apk holding newer public attrs (android:lStar);
#  - generates R.java with final ids for the app package and for every AAR package
#    that ships a non-empty R.txt (their code reads their own R class).
# Usage: android-res.sh <project basedir> <project build directory>
set -euo pipefail
base=$1
out=$2
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
aars=$out/aar
work=$out/android-res
classes=$out/classes
gen=$out/generated-sources/r

for tool in aapt2 unzip; do
  command -v "$tool" >/dev/null || { echo "android-res: $tool missing: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$framework" ] || { echo "android-res: $framework missing: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$work" "$gen"
mkdir -p "$work/aar" "$work/flat" "$classes" "$gen"

overlays=()
extra=()
for aar in "$aars"/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  d=$work/aar/$name
  unzip -q -o "$aar" -d "$d"
  unzip -q -o "$d/classes.jar" -d "$classes"
  for jar in "$d"/libs/*.jar; do
    if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    aapt2 compile --dir "$d/res" -o "$work/flat/$name.zip"
    overlays+=(-R "$work/flat/$name.zip")
  fi
  if [ -s "$d/R.txt" ]; then
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# The next build copies the AARs afresh: no stale versions after a dependency change.
rm -rf "$aars"

aapt2 compile --dir "$base/tools/framework-extra/res" -o "$work/flat/framework-extra.zip"
aapt2 link -x -o "$work/framework-extra.apk" \
  --manifest "$base/tools/framework-extra/AndroidManifest.xml" "$work/flat/framework-extra.zip"

aapt2 compile --dir "$base/src/main/res" -o "$work/flat/app.zip"
assets=()
if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi
extra_packages=()
if [ ${#extra[@]} -gt 0 ]; then extra_packages=(--extra-packages "$(IFS=:; echo "${extra[*]}")"); fi

# -R: the last conflicting resource wins, so the app's res/ comes last.
aapt2 link -o "$out/resources.ap_" \
  -I "$framework" -I "$work/framework-extra.apk" \
  --manifest "$base/src/main/AndroidManifest.xml" \
  --auto-add-overlay "${overlays[@]}" -R "$work/flat/app.zip" "${assets[@]}" \
  --java "$gen" "${extra_packages[@]}"
echo "android-res: ${#extra[@]} library R packages: ${extra[*]}"
