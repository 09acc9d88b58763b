package com.valvatix.valvatix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import app.render.ImageProcessor;

public class Sprite extends MarkItem
{
	protected Bitmap image, hoverImage;

	public static class Bounds
	{
		public float left = 0, top = 0, width = 0, height = 0;

		public Bounds( float _left, float _top, float _width, float _height )
		{
			this.left = _left;
			this.top = _top;
			this.width = _width;
			this.height = _height;
		}

		/**
		 * Returns a copy of these bounds moved by the given offset.
		 * @param _x
		 * @param _y
		 */
		public Bounds offset( float _x, float _y )
		{
			// Returns a new Bounds and leaves this one unchanged.
			return new Bounds( left + _x, top + _y, width, height );
		}

		/**
		 * Test if this point lies within the bounding rectangle.
		 * @param _x
		 * @param _y
		 * @return
		 */
		public boolean contains( float _x, float _y )
		{
			// Half-open: left and top are inclusive, right and bottom exclusive. With left 10 and
			// width 5, x=10 hits and x=15 does not. Zero width or height never contains a point.
			return ((_x>=left) && (_x<left+width) && (_y>=top) && (_y<top+height));
		}
	}

	protected Bounds bounds = null;
	protected int index;
	protected boolean selected = false;

	protected float scaleX = 1.0f, scaleY = 1.0f;
	protected int baseLineIndex = 2;

	/**
	 * GraphicGroup routes and casts on this value.
	 */
	@Override public int getType()
	{
		return 1;
	} // getType()
	
	/**
	 * Returns -1 for a null table and -1 when _x lies outside the first and last keys, so the keys
	 * are expected in ascending order. A one-row table returns its value for any _x. An empty
	 * table throws ArrayIndexOutOfBoundsException.
	 */
	public int lookupValue( float _x, int[][] _lookup )
	{
		if( _lookup == null ) return -1;
		else if( _lookup.length == 1 ) return _lookup[0][1];
		else if( (_x < _lookup[0][0]) | (_x > _lookup[_lookup.length - 1][0]) ) return -1;

		// Nearest key wins, and ties keep the earlier row because of the strict <. With
		// {{0,10},{5,20},{10,30}}: x=7 gives 20, x=2.5 gives 10, x=11 gives -1.
		int closest = 0;
		float min = Math.abs( _lookup[0][0] - _x );
		for( int i = 1; i < _lookup.length; i++ )
		{
			float diff = Math.abs( _lookup[i][0] - _x );
			if( diff < min )
			{
				min = diff;
				closest = i;
			}
		}

		return _lookup[closest][1];
	} // lookupValue()

	public void setIndex( int _value )
	{
		this.index = _value;
	} // setIndex()

	public int getIndex()
	{
		return this.index;
	} // getIndex()

	public void setScaleX( float _value )
	{
		scaleX = _value;
	} // setScaleX()

	public void setScaleY( float _value )
	{
		scaleY = _value;
	} // setScaleY()

	public void setBounds( Bounds _bounds )
	{
		this.bounds = _bounds;
	} // setBounds()

	public Bounds getBounds()
	{
		return this.bounds;
	} // getBounds()
	
	public static class Icon
	{
		public Bitmap bitmap, selectedBitmap;
		public float  x, y;
		
		/**
		 * bitmap and selectedBitmap must be assigned before draw is called.
		 */
		public Icon( float _x, float _y, int _drawable )
		{
			this.x = _x;
			this.y = _y;
		} // Icon()
		
		public void draw( Canvas _canvas, boolean _selected )
		{
			// The scale is always taken from the unselected bitmap's size
			float  w = bitmap.getWidth(), h = bitmap.getHeight();
			Matrix m = new Matrix();
			
			m.setScale( MarkItem.markSize / w, MarkItem.markSize / h );
			// The selected bitmap is cut with the unselected bitmap's width and height, so it must
			// be at least that large or createBitmap throws. A new bitmap is built on every draw.
			Bitmap bmp = Bitmap.createBitmap( (_selected)? this.selectedBitmap : bitmap, 0, 0, (int) w, (int) h, m, true );
			// Centres a markSize square on (x, y). A 64x64 bitmap with markSize 32 is scaled by
			// 0.5 and drawn at x-16, y-16.
			_canvas.drawBitmap( bmp, x - (MarkItem.markSize / 2.0f), y - (MarkItem.markSize / 2.0f), null );
		} // draw()
		
		public Icon nearestHit( ImageProcessor.Point _point )
		{
			float xOffset = Math.abs( _point.x - x );
			float yOffset = Math.abs( _point.y - y );
			// Square tolerance on each axis, strictly less than. With tenMmPixels 100, a touch
			// within 40 px of the centre both ways hits.
			if( (xOffset < (0.4 * ScanViewer.tenMmPixels)) && (yOffset < (0.4 * ScanViewer.tenMmPixels)) ) return this;
			else return null; 
		} // nearestHit()
	} // class Icon

	/**
	 * Search for a MarkItem at this point.
	 * @param _point
	 * @return the MarkItem found; none by default.
	 */
	public MarkItem findChild( ImageProcessor.Point _point )
	{
		return null;
	} // findChild()
	
	/*
	 * Item visibility
	 */

	public void setVisible( boolean _visible )
	{
	} // setVisible()

	public boolean isHidden()
	{
		return false;
	} // isHidden()
	
	/*
	 * Item attributes
	 */

	public boolean isLocked()
	{
		return false;
	}

	public boolean isPinned()
	{
		return false;
	} // isPinned()
	
	public boolean isMovable() { return true; }
	
	public boolean isSelected()
	{
		return selected;
	} // isSelected()

	public boolean isHighlight()
	{
		return false;
	} // isHighlight()

	/*
	 * Item "hit" tests
	 */

	protected boolean isHit( ImageProcessor.Point _touch )
	{
		// Items without bounds are never hit.
		return (bounds != null) && bounds.contains( _touch.x, _touch.y );
	} // isHit()

	/*
	 * Set item states
	 */
	public void setImages( Bitmap _image, Bitmap _hoverImage )
	{
        hoverImage = _hoverImage;
		image = _image;
	} // setImages()

	public void setBaseLineIndex( int _value )
	{
		baseLineIndex = _value;
	} // setBaseLineIndex()
	
	public Icon getIcon() { return null; }
	
	/*
	 * Input event processing
	 */

	public void onTouch( ImageProcessor.Point _touch )
	{
	} // onTouch()
} // class Sprite
