package com.valvatix.valvatix;

import android.graphics.Canvas;

import app.render.ImageProcessor;

/**
 * Holds two child groups. Sprites (getType 1) and annotation labels (getType 2) are routed by that
 * type code everywhere in this class.
 */
public class GraphicGroup extends MarkItem
{
	protected ItemGroup sprites = new ItemGroup();
	protected AnnotationGroup markers = new AnnotationGroup();
	public boolean hasHighlight = false;
    public boolean hasLocked = false;
    public boolean hasHidden = false;
    public boolean hasPinned = false;

	@Override public void clear()
	{
		sprites.clear();
		markers.clear();
	}

	@Override public void draw(Canvas _canvas)
	{
		sprites.draw( _canvas );
		markers.draw( _canvas );
	}

	/**
	 * 
	 * @param _graphic - A bitmap or annotation.
	 * 
	 * Markers (type 2) go to the marker group; sprites (type 1) go to the
	 * sprite group and set the matching has* flags.
	 **/
	public void addGraphic( MarkItem _graphic )
	{
		// A type-2 item must be an AnnotationLabel and a type-1 item a Sprite, or the cast throws.
		// Any other type is dropped without error.
		if( _graphic.getType() == 2 )
		{
			markers.add( (AnnotationLabel) _graphic );
		}
		else if( _graphic.getType() == 1 )
		{
			Sprite sprite = (Sprite) _graphic;
			// The has* flags are only ever raised. clear, clearAll and removeGraphic leave them
			// set.
			if (sprite.isHighlight()) hasHighlight = true;
			if (sprite.isLocked()) hasLocked = true;
			if (sprite.isHidden()) hasHidden = true;
			if (sprite.isPinned()) hasPinned = true;
			sprites.addChild( sprite );
		}
	}

	public void clearAll()
	{
		sprites.clearChildren();
		markers.clearChildren();
	}

	public Sprite getHiddenSprite()
	{
		return sprites.findLastHidden();
	}

	public Sprite getLockedSprite()
	{
		return sprites.findLastLocked();
	}

	public Sprite getPinnedSprite()
	{
		return sprites.findLastPinned();
	}

	public Sprite getHighlightSprite()
	{
		return sprites.findLastHighlight();
	}

	/**
	 * Search for a MarkItem at this point.
	 * 
	 * @param _point
	 * @return the MarkItem found, if any; else null.
	 */
	public MarkItem findGraphic( ImageProcessor.Point _point )
	{
		// Markers are searched first, so a marker overlapping a sprite wins the hit.
		MarkItem result = markers.hitTest( _point );
		if( result != null )
		{
			return result;
		}

		result = sprites.findChild( _point );
		return result;
	}

	/**
	 * @param _type 2 counts markers, 1 counts sprites, anything else counts both.
	 */
	public int countGraphics( int _type )
	{
		if( _type == 2 )
		{
			return markers.size();
		}
		else if( _type == 1 )
		{
			return sprites.getChildCount();
		}
		else
		{
			// For example 3 markers and 4 sprites with _type 0 gives 7.
			return markers.size() + sprites.getChildCount();
		}
	}

	public void removeGraphic( MarkItem _item )
	{
		if( _item.getType() == 2 )
		{
			markers.remove( (AnnotationLabel) _item );
		}
		else if( _item.getType() == 1 )
		{
			sprites.removeChild( (Sprite) _item );
		}
	}
}
