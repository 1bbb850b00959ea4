/*
 * Draws a 16-pixel tile map with its actors, the party status screen, a debug HUD and a queued
 * list of overlay shapes on an LCDUI Graphics, and answers movement checks against the same map.
 * The loadMap, loadObjects, loadPassTable, loadTiles and appendTiles methods fill the grid,
 * object, pass and tile tables from streams. paintWorld centres the viewport on the player through
 * updateViewport. That sets offsetX/offsetY and the inclusive tile bounds that drawTiles,
 * drawObjectMarks and the actor filter all read. paintFrame reuses the same viewport fields and
 * animTick for the zone map, so those values describe whichever of the two screens was painted
 * last.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer
{
		
	/**
	 * Actor the viewport follows; when null, paintWorld draws with no translation and draws no
	 * player.
	 */
	public static Role		player			= null;
	
	/**
	 * Gates the names over actors and the whole of drawDebugInfo.
	 */
	public static boolean	debugMode		= false;
	/**
	 * Shown as [NB] in the HUD and turns the HUD text green.
	 */
	public static boolean	noBlockFlag		= false;
	/**
	 * Makes canMove allow every step without looking at the grid.
	 */
	public static boolean	wallFlag		= false;
	public static boolean	lockFlag		= false;
	public static boolean	cheatFlag		= false;
	public static int		debugLevel		= 0;
	
	/**
	 * Id of the last map read; reading a zone with a different id replaces it and clears mapGrid.
	 */
	public static short		loadedMapId		= -1;
	public static String	mapName			= "";
	/**
	 * Indexed [row][column]; the low seven bits pick a tile and the high bit marks an animated
	 * tile.
	 */
	public byte[][]			mapGrid			= null;
	public byte				mapWidth		= 0;
	public byte				mapHeight		= 0;
	public static byte[][]	zoneMap			= null;
	public static short		zoneId			= -1;
	
	/**
	 * Six-byte records: [0] is the row, [1] the column, [2] the kind; kind 2 is outlined on the
	 * map and kind 3 blocks movement.
	 */
	public byte[][]			objectTable		= null;
	
	/**
	 * Indexed by a tile's low seven bits; a negative entry, once negated, is a mask of blocked
	 * directions.
	 */
	public byte[]			passTable		= null;
	
	/**
	 * World pixel shown at the screen's top-left once paintWorld translates by its negative.
	 */
	public int				offsetX			= 0;
	public int				offsetY			= 0;
	public int				startX			= 0;
	public int				startY			= 0;
	/**
	 * Tile bounds are inclusive and clamped to the map; startX/startY are the pixel corner of
	 * tileLeft/tileTop.
	 */
	public int				tileLeft		= 0;
	public int				tileRight		= 0;
	public int				tileTop			= 0;
	public int				tileBottom		= 0;
	
	/**
	 * One strip per role type 0..5, cut into 16-pixel frames.
	 */
	public Image[]			bodyImages		= null;
	
	/**
	 * Keyed by Integer role type; each sheet holds three frames side by side.
	 */
	public static Hashtable	imageCache		= new Hashtable();
	
	public Image[]			icons			= null;
	public Image			shadowImage		= null;
	public Image[]			badgeImages		= null;
	
	
	public Image			corpseImage		= null;
	public Image			markImage		= null;
	public Image[]			tiles			= null;
	
	/**
	 * Static count kept by loadTiles/appendTiles; drawTiles uses its own local taken from
	 * tiles.length instead.
	 */
	public static int		tileCount		= 0;
	
	/**
	 * Counts 0..5 in paintWorld and toggles 0/1 in drawZoneMap; drawUnit reads its low bit for the
	 * bracket pulse.
	 */
	int						animTick		= 0;
	/**
	 * One Vector per visible row, grown when tileRows grows, reused across frames and emptied
	 * after each sorted paint.
	 */
	Vector[]				rowBuckets		= null;
	
	public boolean			sortByRow		= true;
	
	
	public MapRenderer()
	{
		loadResources();
	}


	/**
	 * The "/p" stream holds a count byte, that many shorts, then sixteen length-prefixed images:
	 * corpse, icon strip, shadow, six bodies, seven badges. Any exception ends loading silently,
	 * leaving later fields null or arrays partly filled.
	 */
	private void loadResources()
	{
		InputStream is = null;
		DataInputStream dis = null;
		try
		{
			markImage = loadImage( "/bs.png" );
			is = getClass().getResourceAsStream( "/p" );
			// header entries are read but not used
			short[] heads = new short[(dis = new DataInputStream( is )).read()];
			// At end of stream read() gives -1, the allocation throws and the catch ends loading.
			for ( int i = 0; i < heads.length; i++ )
				heads[i] = dis.readShort();
			corpseImage = readImage( dis );
			icons = splitImage( readImage( dis ), 12, 12 );
			shadowImage = readImage( dis );
			bodyImages = new Image[6];
			bodyImages[0] = readImage( dis );
			bodyImages[1] = readImage( dis );
			bodyImages[2] = readImage( dis );
			bodyImages[3] = readImage( dis );
			bodyImages[4] = readImage( dis );
			bodyImages[5] = readImage( dis );
			badgeImages = new Image[7];
			badgeImages[0] = readImage( dis );
			badgeImages[1] = readImage( dis );
			badgeImages[2] = readImage( dis );
			badgeImages[3] = readImage( dis );
			badgeImages[4] = readImage( dis );
			badgeImages[5] = readImage( dis );
			badgeImages[6] = readImage( dis );
		}
		catch ( Exception e )
		{
		}
		finally
		{
			try
			{
				if ( is != null )
					is.close();
			}
			catch ( Exception e )
			{
			}
		}
	}
	
	
	public static void drawBackground( Graphics g )
	{
		resetGraphics( g );
		g.setColor( 0x1B487B );
		g.fillRect( 0, 0, GameUtils.screenWidth, GameUtils.screenHeight );
	}
	
	
	/**
	 * Ids outside the icon strip are ignored. The 12x12 icon sits 24 px above and 2 px right of
	 * the point inside a black frame; the clip is left set for the caller to restore.
	 */
	private void drawIcon( Graphics g, int id, int x, int y )
	{
		if ( icons.length <= id )
			return;
		if ( id < 0 )
			return;
		y -= 24;
		x += 2;
		g.setClip( x - 1, y - 1, 14, 14 );
		g.drawImage( icons[id], x, y, Graphics.TOP | Graphics.LEFT );
		g.setColor( 0 );
		g.drawRect( x - 1, y - 1, 13, 13 );
	}
	
	
	/**
	 * Ids below 100 draw only a shadow frame, others the full sprite. In debug mode the name is
	 * centred above. With state bit 64 a note is drawn in a box two lines high plus 4 and as wide
	 * as the wider text.
	 */
	private void drawActor( Graphics g, Role r )
	{
		if ( r.id < 100 )
			drawShadow( g, r );
		else
			drawActorSprite( g, r );
		if ( debugMode )
		{
			String s = r.name == null ? "BUG" : r.name;
			if ( (r.state & 64) != 0 )
			{
				String note = r.note == null ? "BUG" : r.note;
				// Adds one pixel per character as padding around the measured width.
				int width = GameUtils.font.stringWidth( note ) + note.length();
				int nameWidth = GameUtils.font.stringWidth( s ) + s.length();
				if ( nameWidth > width )
					width = nameWidth;
				int height = GameUtils.font.getHeight();
				int h = height << 1;
				h += 4;
				g.setColor( 170 );
				g.drawRect( r.pixelX + 8 - (width >> 1),
						r.pixelY - 8 - h + 1, width, h );
				g.drawString( note, r.pixelX + 8, r.pixelY - 8 - height
						- 1, Graphics.HCENTER | Graphics.BASELINE );
			}
			g.setColor( 8396960 );
			if ( r.id < 1000 )
				g.setColor( 175 );
			if ( r.id == Role.hero.id )
				g.setColor( 8552960 );
			g.drawString( s, r.pixelX + 8, r.pixelY - 8, Graphics.HCENTER | Graphics.BASELINE );
		}
	}
	
	
	/**
	 * Picks a 16-px frame by type: type 2 shifts the strip 32 px left, so columns 32..47 show
	 * through the 16x24 clip. The clip is then reset to the screen area in world coordinates.
	 */
	private void drawShadow( Graphics g, Role r )
	{
		int w = r.type << 4;
		int x = r.pixelX - w;
		int y = r.pixelY - 8;
		
		g.setClip( r.pixelX, y, 16, 24 );
		g.drawImage( shadowImage, x, y, Graphics.TOP | Graphics.LEFT );
		g.setClip( offsetX, offsetY, GameUtils.screenWidth,
				GameUtils.screenHeight );
	}
	
	
	/**
	 * Frame index is rank + reserved*4; rank 1 with reserved 2 is frame 9, so the strip is drawn
	 * 144 px left. A dead role shows only the corpse. A riding role (bit 64) uses frame 2 shifted
	 * 8 px down and gets no badge.
	 */
	public final void drawActorSprite( Graphics g, Role r )
	{
		// the sprite strip holds one 16px frame per rank/direction pair
		int x = r.pixelX - ((r.rank + (r.reserved << 2)) << 4);
		int y = r.pixelY - 8;
		byte rank = r.rank;
		boolean isRiding = (r.state & 64) != 0;
		
		if ( r.hp <= 0 )
		{
			g.drawImage( corpseImage, r.pixelX + 8, r.pixelY + 16, Graphics.HCENTER | Graphics.BOTTOM );
			return;
		}
		
		// The hero's badge level comes from the item found by id, -1 if none; other roles use the
		// stored byte as the level directly.
		byte lilianLevel = r.slot4Item;
		if ( r == Role.hero )
		{
			Item2 it = Item2.findById( r.slot4Item );
			lilianLevel = it == null ? -1 : it.level;
		}
		boolean hasDrawnBadge = false;
		// some directions draw the badge behind the body
		if ( !isRiding )
			if ( rank == 0
					|| (rank == 2 && r.reserved == 1)
					|| rank == 3 )
			{
				drawBadge( g, r.pixelX, y, rank, r.reserved, lilianLevel );
				hasDrawnBadge = true;
			}
		g.setClip( r.pixelX, y, 16, 24 );
		if ( r.type >= 0 && r.type < 6 )
		{
			if ( isRiding )
			{
				x = r.pixelX - 32;
				y += 8;
			}
			// Only types 0..5 index bodyImages; other types draw no body.
			g.drawImage( bodyImages[r.type], x, y, Graphics.TOP
					| Graphics.LEFT );
		}
		if ( !isRiding )
			if ( !hasDrawnBadge )
				drawBadge( g, r.pixelX, y, rank, r.reserved, lilianLevel );
		if ( r.extraSlot >= 0 && r.extraSlot < 10 )
			drawIcon( g, r.extraSlot, r.pixelX, r.pixelY );
		g.setClip( offsetX, offsetY, GameUtils.screenWidth,
				GameUtils.screenHeight );
		if ( (r.state & 1) != 0 )
			g.drawImage( markImage, r.pixelX + 8, r.pixelY - 8, Graphics.HCENTER | Graphics.BOTTOM );
		
		if ( r.isLeader() )
		{
			drawMarker( g, r.pixelX, r.pixelY );
		}
	}
	
	
	/**
	 * Black 5x5 square with a green plus, 3 px left of and 7 px above the point.
	 */
	private static void drawMarker( Graphics g, int x, int y )
	{
		y -= 7;
		x -= 3;
		g.setColor( 0 );
		g.fillRect( x, y, 5, 5 );
		g.setColor( 0x00FF00 );
		g.drawLine( x + 2, y, x + 2, y + 5 - 1 );
		g.drawLine( x, y + 2, x + 5 - 1, y + 2 );
	}
	
	
	/**
	 * Offsets come from a 12-entry table at rank + reserved*4, so ranks 0..3 and reserved 0..2.
	 * Ranks 2 and 3 read 32 px into the badge image, plus 16 when reserved is 2. Example: rank 3,
	 * reserved 2 uses offsets (-12,-10) and column 48.
	 */
	private void drawBadge( Graphics g, int x, int y, byte rank, byte reserved,
			byte lilianLevel )
	{
		if ( lilianLevel < 0 || lilianLevel >= badgeImages.length )
			return;
		int[] ox = { 10, 9, -8, -7, 10, 4, -10, -4, 12, 12, -10, -12 };
		int[] oy = { 2, 4, 5, 2, 4, 4, 3, 2, -10, -8, -10, -10 };
		int h = 0;
		if ( rank == 2 || rank == 3 )
			h = 32;
		if ( reserved == 2 )
			h += 16;
		int i = rank + (reserved << 2);
		x += ox[i];
		y += oy[i];
		g.setClip( x, y, 16, 16 );
		x -= h;
		if ( badgeImages[lilianLevel] != null )
			g.drawImage( badgeImages[lilianLevel], x, y, Graphics.TOP | Graphics.LEFT );
	}
	
	
	/**
	 * Centres the focus pixel on screen and spans tileCols+1 columns and tileRows+1 rows around
	 * it. Only the tile range is clamped, so near an edge the screen shows background past the
	 * map. Example: focusX 40 is column 2, so any halfTileCols above 2 clamps tileLeft to 0.
	 */
	private void updateViewport( int focusX, int focusY, int mapCols,
			int mapRows )
	{
		offsetX = focusX - GameUtils.halfScreenWidth;
		offsetY = focusY - GameUtils.halfScreenHeight;
		tileLeft = (focusX >> 4) - GameUtils.halfTileCols;
		tileRight = tileLeft + GameUtils.tileCols;
		if ( tileLeft < 0 )
			tileLeft = 0;
		if ( tileRight >= mapCols )
			tileRight = mapCols - 1;
		tileTop = (focusY >> 4) - GameUtils.halfTileRows;
		tileBottom = tileTop + GameUtils.tileRows;
		if ( tileTop < 0 )
			tileTop = 0;
		if ( tileBottom >= mapRows )
			tileBottom = mapRows - 1;
		startX = tileLeft << 4;
		startY = tileTop << 4;
	}
	
	
	/**
	 * Outlines visible kind-2 objects in world pixels; pad 2+blink gives sides 12, 10 and 8 for
	 * blink 0, 1 and 2.
	 */
	private void drawObjectMarks( Graphics g, int blink )
	{
		if ( objectTable == null )
			return;
		int n = objectTable.length;
		int pad = 2 + blink;
		int side = 16 - (pad << 1);
		g.setColor( 0x0000FF );
		for ( int i = 0; i < n; i++ )
		{
			if ( objectTable[i][2] == 2 && objectTable[i][1] >= tileLeft
					&& objectTable[i][1] <= tileRight
					&& objectTable[i][0] >= tileTop
					&& objectTable[i][0] <= tileBottom )
				g.drawRect( (objectTable[i][1] << 4) + pad,
						(objectTable[i][0] << 4) + pad, side, side );
		}
	}
	
	
	/**
	 * Clips to a viewWidth x viewHeight window centred on screen. Missing or out-of-range tiles
	 * are filled black.
	 */
	private void drawTiles( Graphics g, byte[][] map, int phase )
	{
		g.setClip( offsetX + (GameUtils.screenWidth - GameUtils.viewWidth >> 1),
				offsetY + (GameUtils.screenHeight - GameUtils.viewHeight >> 1),
				GameUtils.viewWidth, GameUtils.viewHeight );
		int tileCount = tiles != null ? tiles.length : 0;
		int py = startY;
		for ( int r = tileTop; r <= tileBottom; r++, py += 16 )
		{
			int px = startX;
			for ( int c = tileLeft; c <= tileRight; c++, px += 16 )
			{
				// the high bit marks an animated tile that alternates with the next index
				byte tileIndex;
				// Example: byte 0x85 gives base 5, and its sign-extended shift yields 1, so an odd
				// phase draws tile 6. Base 127 plus 1 wraps to -128 as a byte and falls to the
				// black fill.
				if ( (tileIndex = (byte) ((map[r][c] & 127) + (phase & (map[r][c] >> 7) & 1))) >= 0
						&& tileIndex < tileCount )
					g.drawImage( tiles[tileIndex], px, py, Graphics.TOP | Graphics.LEFT );
				else
				{
					g.setColor( 0 );
					g.fillRect( px, py, 16, 16 );
				}
			}
		}
	}
	
	
	public final void paintWorld( Graphics g )
	{
		drawBackground( g );
		if ( player != null )
		{
			updateViewport( player.pixelX + 8, player.pixelY + 8, mapWidth,
					mapHeight );
			g.translate( -offsetX, -offsetY );
		}
		else
		{
			resetGraphics( g );
		}
		// animTick>>1 runs 0,0,1,1,2,2, so the alternate tile frame shows on two ticks of every
		// six.
		animTick = animTick >= 5 ? 0 : animTick + 1;
		drawTiles( g, mapGrid, animTick >> 1 );
		drawObjectMarks( g, animTick >> 1 );
		// Rows tileTop..tileTop+tileRows inclusive need tileRows+1 buckets.
		int bucketCount = GameUtils.tileRows + 1;
		if ( rowBuckets == null || rowBuckets.length < bucketCount )
		{
			rowBuckets = new Vector[bucketCount];
			for ( int i = 0; i < bucketCount; i++ )
				rowBuckets[i] = new Vector();
		}
		Role r;
		Enumeration en = Role.allRoles();
		while ( en.hasMoreElements() )
		{
			r = (Role) en.nextElement();
			// posX/posY are tile coordinates. The player is skipped here so it can be drawn last.
			if ( r.posX >= tileLeft && r.posX <= tileRight
					&& r.posY >= tileTop && r.posY <= tileBottom
					&& r != player )
				if ( sortByRow )
					rowBuckets[r.posY - tileTop].addElement( r );
				else
					drawActor( g, r );
		}
		// Unsorted mode draws the player after every other actor so it stays on top.
		if ( !sortByRow )
		{
			if ( player != null )
				drawActor( g, player );
			return;
		}
		// draw row by row so that lower actors overlap upper ones
		int playerBucket = player != null ? player.posY - tileTop : -1;
		for ( int i = 0; i < bucketCount; i++ )
		{
			for ( en = rowBuckets[i].elements(); en.hasMoreElements(); )
				drawActor( g, (Role) en.nextElement() );
			if ( playerBucket == i )
				drawActor( g, player );
		}
		for ( int i = 0; i < bucketCount; i++ )
			rowBuckets[i].removeAllElements();
	}
	
	
	/**
	 * Fans beamCount lines from (cx,cy) to consecutive x values on row cy+range. Example:
	 * beamCount 5, cx 100 ends at x 98..102, and frame 7 makes beam 2 white. A beamCount of 0
	 * throws ArithmeticException on the modulo.
	 */
	public static void drawSweep( Graphics g, int color, int cx, int cy,
			int range, int beamCount, int frame )
	{
		int startX = cx - (beamCount >> 1);
		int endY = cy + range;
		g.setColor( color );
		int active = frame % beamCount;
		for ( int i = 0; i < beamCount; i++ )
		{
			if ( i == active )
				g.setColor( 0xFFFFFF );
			g.drawLine( cx, cy, i + startX, endY );
			if ( i == active )
				g.setColor( color );
		}
	}
	
	
	/**
	 * Top-right shows the map name and tile position, prefixed by the status text when lastSlot is
	 * 0 or more. Bottom-right shows flag tags. Once role data is loaded, bottom-left shows HP and
	 * money.
	 */
	public static void drawDebugInfo( Graphics g, char key, boolean onObj )
	{
		String hud = "";
		if ( !debugMode )
			return;
		if ( player != null )
			hud = mapName + "(" + player.posX + "," + player.posY + ")";
		if ( GameUtils.lastSlot >= 0 )
			hud = "[" + GameUtils.statusText + "] " + hud;
		String flags = "";
		if ( key != 0 )
			flags += "[" + key + "] ";
		if ( onObj )
			flags += "[S] ";
		if ( noBlockFlag )
			flags += "[NB] ";
		if ( wallFlag )
			flags += "[W] ";
		if ( lockFlag )
			flags += "[L] ";
		if ( debugLevel > 0 )
			flags += "[D" + debugLevel + "] ";
		if ( cheatFlag )
			flags += "[C] ";
		int color = noBlockFlag ? 0x028002 : 0xFFFFFF;
		resetGraphics( g );
		drawOutlinedText( g, color, hud, GameUtils.screenWidth - 2, 0,
				Graphics.RIGHT | Graphics.TOP );
		drawOutlinedText( g, color, flags, GameUtils.screenWidth - 2,
				GameUtils.screenHeight - 2,
				Graphics.RIGHT | Graphics.BOTTOM );
		
		if ( !Role.dataLoaded )
			return;
		String hpStr = "\u4f53\u529b:" + Role.hero.hp;
		String moneyStr = "\u94f6\u4e24:";
		// Integer division drops the remainder: 123456 is shown as 12 with the unit suffix.
		moneyStr += Role.money < 10000 ? "" + Role.money
				: "" + (Role.money / 10000) + "\u4e07";
		drawOutlinedText( g, color, hpStr, 2, GameUtils.screenHeight
				- GameUtils.lineHeight - 2, Graphics.LEFT | Graphics.BOTTOM );
		drawOutlinedText( g, color, moneyStr, 2, GameUtils.screenHeight - 2,
				Graphics.LEFT | Graphics.BOTTOM );
	}
	
	
	/**
	 * Returns {x, y, width, height}. The default is 16 wide and as tall as the first body strip.
	 * Ids below 1000 use the cached sheet, and a missing entry throws. Example: a 72x40 sheet
	 * gives width 24 and y = pixelY-24, with x = pixelX-4, so the box ends at pixelY+16.
	 */
	private int[] getActorBounds( Role r )
	{
		int x;
		int y;
		int width = 16;
		int h = bodyImages[0].getHeight();
		if ( r.id < 1000 )
		{
			// cached sprite sheets hold three frames side by side
			Image img = (Image) imageCache.get( new Integer( r.type ) );
			width = img.getWidth() / 3;
			h = img.getHeight();
		}
		x = r.pixelX - (Math.abs( width - 16 ) >> 1);
		y = r.pixelY - Math.abs( h - 16 );
		return new int[] { x, y, width, h };
	}
	
	
	/**
	 * Fills 2 px past the screen height, then draws the zone map and the party with their bars.
	 */
	public final void paintFrame( Graphics g )
	{
		resetGraphics( g );
		g.setColor( 0x1B487B );
		g.fillRect( 0, 0, GameUtils.screenWidth, GameUtils.screenHeight + 2 );
		drawZoneMap( g );
		drawHealthBars( g );
	}
	
	
	/**
	 * Treats Role.pendingRoles as a display list inside a 128x128 area centred on screen. Each
	 * entry's state is its colour and pixelX/pixelY>>6 its position, so 640 maps to 10. Type -21
	 * draws the title bar and then its text, -20 a full-width light bar with black text, and
	 * -15/-14 arcs using posX/posY as size and hp/maxHp as angles. Types -13/-12 draw rectangles,
	 * -11 a line by posX/posY deltas, and -10 outlined text; other types are skipped.
	 */
	public final void paintOverlay( Graphics g )
	{
		resetGraphics( g );
		int vx = GameUtils.screenWidth - 128 >> 1;
		int vy = GameUtils.screenHeight - 128 >> 1;
		g.translate( vx, vy );
		int ty;
		int tx = ty = 0;
		Role r;
		// Colour is set only when an entry's state differs from the last one applied.
		int c = g.getColor();
		// entry type selects the drawing primitive
		for ( Enumeration en = Role.pendingRoles.elements(); en
				.hasMoreElements(); )
		{
			if ( (r = (Role) en.nextElement()).state != c )
			{
				c = r.state;
				g.setColor( r.state );
			}
			tx = r.pixelX >> 6;
			ty = r.pixelY >> 6;
			
			switch ( r.type )
			{
				case -21:
					resetGraphics( g );
					drawTitleBar( g );
					g.translate( vx, vy );
					break;
				case -20:
					g.setColor( 0xE9EEF9 );
					g.fillRect( 0 - vx, ty - vy, GameUtils.screenWidth,
							GameUtils.lineHeight );
					g.setColor( 0x000000 );
					g.drawString( r.name, tx - vx, ty - vy, Graphics.TOP | Graphics.LEFT );
					continue;
				case -15:
					g.fillArc( tx, ty, r.posX, r.posY, r.hp, r.maxHp );
					continue;
				case -14:
					g.drawArc( tx, ty, r.posX, r.posY, r.hp, r.maxHp );
					continue;
				case -13:
					g.fillRect( tx, ty, r.posX, r.posY );
					continue;
				case -12:
					g.drawRect( tx, ty, r.posX, r.posY );
					continue;
				case -11:
					g.drawLine( tx, ty, tx + r.posX, ty + r.posY );
					continue;
				case -10:
					break;
				default:
					continue;
			}
			String text = r.name;
			drawOutlinedText( g, r.state, text, tx - vx, ty - vy, Graphics.TOP | Graphics.LEFT );
		}
		
		resetGraphics( g );
	}
	
	
	/**
	 * Draws only when GameUtils.offsetY exceeds 16: a 160-px bar one font line tall plus 1, 16 px
	 * up-left of the offsets, with a 1-px outline.
	 */
	public static void drawTitleBar( Graphics g )
	{
		if ( GameUtils.offsetY > 16 )
		{
			g.setClip( 0, 0, GameUtils.screenWidth, GameUtils.screenHeight );
			g.setColor( 0x5AB2E4 );
			g.fillRect( GameUtils.offsetX - 16, GameUtils.offsetY - 16, 160,
					GameUtils.font.getHeight() + 1 );
			g.setColor( 0x96F3FF );
			g.drawRect( GameUtils.offsetX - 16 - 1, GameUtils.offsetY - 16 - 1,
					161, GameUtils.font.getHeight() );
		}
	}
	
	
	/**
	 * An empty slot places 16x16 brackets at its grid position times 16 plus the offsets; an
	 * occupied slot uses the actor's bounds. On odd animTick the brackets move 1 px inward.
	 */
	public final void drawUnit( Graphics g, int slot )
	{
		int dx = (GameUtils.pieceSpriteXs[slot] << 4) + GameUtils.offsetX;
		int dy = (GameUtils.pieceSpriteYs[slot] << 4) + GameUtils.offsetY;
		int w = 16, h = 16;
		Role r;
		if ( (r = Role.partySlots[slot]) != null )
		{
			int[] bounds = getActorBounds( r );
			dx = bounds[0];
			dy = bounds[1];
			w = bounds[2];
			h = bounds[3];
		}
		g.setClip( 0, 0, GameUtils.screenWidth, GameUtils.screenHeight );
		
		int shift = animTick & 1;
		drawCorners( g, dx + shift, dy + shift, w - (shift << 1),
				h - (shift << 1) );
		
		int textColor = 0xFFFFFF;
		r = Role.partySlots[slot];
		if ( r != null )
		{
			// the level is written in parentheses at the end of the name
			int i = Role.hero.level
					- GameUtils
							.parseIntSafe( r.name.substring(
									r.name.indexOf( "(" ) + 1,
									r.name.length() - 1 ) );
			if ( r.id < 1000 )
			{
				if ( i >= 10 )
					textColor = 0xCDCDCD;
				if ( i >= 0 && i < 10 )
					textColor = 0x91FF89;
				if ( i < 0 )
					textColor = 0xFF8585;
			}
			drawOutlinedText( g, textColor, r.name, dx + (w >> 1), dy - 2,
					Graphics.HCENTER | Graphics.BOTTOM );
		}
	}
	
	
	/**
	 * Draws two black L brackets, at the top-left and the bottom-right, each with a white 1-px
	 * line inside.
	 */
	private static void drawCorners( Graphics g, int x, int y, int w, int h )
	{
		g.setColor( 0 );
		g.fillRect( x, y, 6, 3 );
		g.fillRect( x, y + 3, 3, 3 );
		g.fillRect( x + w - 5, y + h - 2, 6, 3 );
		g.fillRect( x + w - 2, y + h - 5, 3, 3 );
		g.setColor( 0xFFFFFF );
		g.fillRect( x + 1, y + 1, 1, 4 );
		g.fillRect( x + 1, y + 1, 4, 1 );
		g.fillRect( x + w - 4, y + h - 1, 4, 1 );
		g.fillRect( x + w - 1, y + h - 4, 1, 4 );
	}
	
	
	/**
	 * Centres the viewport on the middle of zoneMap, which must have at least one row, and
	 * overwrites the offsets and tile bounds paintWorld uses. animTick toggles so animated tiles
	 * swap every call.
	 */
	private void drawZoneMap( Graphics g )
	{
		int cx = (zoneMap[0].length << 4) >> 1;
		int cy = (zoneMap.length << 4) >> 1;
		if ( GameUtils.offsetY > 16 )
		{
			g.setColor( 0x96F3FF );
			g.drawRect( GameUtils.offsetX - 16 - 1, GameUtils.offsetY - 16 - 1,
					161, 161 );
		}
		updateViewport( cx, cy, zoneMap[0].length, zoneMap.length );
		g.translate( -offsetX, -offsetY );
		animTick = animTick == 0 ? 1 : 0;
		drawTiles( g, zoneMap, animTick );
	}
	
	
	/**
	 * Translation is reset here, so party pixel positions are treated as screen coordinates.
	 */
	private void drawHealthBars( Graphics g )
	{
		if ( Role.partySlots == null )
			return;
		resetGraphics( g );
		Role r;
		for ( byte i = 0; i < Role.partySlots.length; i++ )
		{
			if ( (r = Role.partySlots[i]) == null )
				continue;
			if ( r.hp <= 0 )
			{
				g.setClip( r.pixelX, r.pixelY, 16, 16 );
				g.drawImage( corpseImage, r.pixelX + 8, r.pixelY + 16, Graphics.HCENTER | Graphics.BOTTOM );
				continue;
			}
			if ( r.id < 1000 )
			{
				drawFramedImage( g, r );
			}
			else
			{
				drawActorSprite( g, r );
				// Each bit of partyCount covers a pair of slots: slots 2 and 3 test bit 1.
				if ( (Role.partyCount & (1 << (i >> 1))) != 0 )
					drawMarker( g, r.pixelX, r.pixelY );
			}
			int x;
			int[] bounds = getActorBounds( r );
			// Slots with partyIndex below 8 put the bars left of the box, the rest to the right;
			// the MP bar sits a further 4 px out.
			if ( r.partyIndex < 8 )
				x = bounds[0] - 5;
			else
				x = bounds[0] + bounds[2];
			
			// A non-positive maximum counts as 1 to avoid dividing by zero. Example: hp 30 of 120
			// fills 4 of 16 px, from the bottom.
			short maxHp = r.maxHp <= 0 ? (short) 1 : r.maxHp;
			int hpBar = (r.hp << 4) / maxHp;
			g.setClip( x, r.pixelY - 2, 5, 5 + 11 + 2 );
			g.setColor( 0xFFFFFF );
			g.drawRect( x, r.pixelY - 2, 4, 17 );
			g.setColor( 0xFF0000 );
			g.fillRect( x + 1, r.pixelY - 1 + 16 - hpBar, 3, hpBar );
			x += r.partyIndex < 8 ? -4 : 4;
			short maxMp = r.maxMp <= 0 ? (short) 1 : r.maxMp;
			int mpBar = (r.mp << 4) / maxMp;
			g.setClip( x, r.pixelY - 2, 5, 11 + 5 + 2 );
			g.setColor( 0xFFFFFF );
			g.drawRect( x, r.pixelY - 2, 4, 17 );
			g.setColor( 0x0000FF );
			g.fillRect( x + 1, r.pixelY - 1 + 16 - mpBar, 3, mpBar );
			// State bit 16 adds a blue 3-px strip the full box height on the side away from the
			// bars.
			if ( (r.state & 16) != 0 )
			{
				x = r.partyIndex < 8 ? bounds[0] + bounds[2] : bounds[0] - 3;
				int y = bounds[1];
				int h = bounds[3];
				g.setClip( x, y, 3, h );
				g.setColor( 0x0000FF );
				g.fillRect( x, y, 3, h );
			}
		}
	}
	
	
	/**
	 * Shows frame reserved of the cached sheet: reserved 2 with width 24 shifts the sheet 48 px
	 * left inside the clip. Nothing is drawn if the type has no sheet.
	 */
	private void drawFramedImage( Graphics g, Role r )
	{
		Image img;
		if ( (img = (Image) imageCache.get( new Integer( r.type ) )) == null )
			return;
		int[] bounds = getActorBounds( r );
		int x = bounds[0];
		int y = bounds[1];
		int w = bounds[2], h = bounds[3];
		int animFrame = r.reserved * w;
		g.setClip( x, y, w, h );
		g.drawImage( img, x - animFrame, y, Graphics.TOP | Graphics.LEFT );
	}
	
	
	/**
	 * Returns null when the image cannot be created.
	 */
	public static Image loadImage( String path )
	{
		Image img = null;
		
		try
		{
			img = Image.createImage( path );
		}
		catch ( Exception e )
		{
		}
		
		return img;
	}
	
	
	/**
	 * Replaces the tile set with 16x16 cells cut from the top row of the encoded image, left to
	 * right.
	 */
	public final void loadTiles( byte[] rawData )
	{
		tiles = splitImage( Image.createImage( rawData, 0, rawData.length ),
				16, 16 );
		tileCount = tiles.length;
		System.gc();
	}
	
	
	/**
	 * Existing tiles keep their indices and new ones start at tileCount, which must equal the
	 * current tiles length.
	 */
	public final void appendTiles( byte[] rawData )
	{
		Image[] extra = splitImage( Image.createImage( rawData, 0,
				rawData.length ), 16, 16 );
		System.gc();
		Image[] merged = new Image[tileCount + extra.length];
		for ( int i = 0; i < merged.length; i++ )
		{
			merged[i] = i < tileCount ? tiles[i] : extra[i - tileCount];
			System.gc();
		}
		tiles = merged;
		tileCount = tiles.length;
		System.gc();
	}
	
	
	/**
	 * Reads a short id (0 returns false and reads nothing more), width and height bytes, height
	 * rows of width bytes, then a UTF name. Sizes above 127 become negative as bytes and throw. A
	 * zone read keeps the main map's size and name.
	 */
	public final boolean loadMap( DataInputStream dis, boolean isZone )
			throws Exception
	{
		short mapId = dis.readShort();
		if ( mapId == 0 )
			return false;
		byte w = (byte) dis.read();
		byte h = (byte) dis.read();
		if ( w < 0 || h < 0 )
			throw new Exception( "loadMap error: W=" + w + "  H=" + h );
		byte[][] grid = new byte[h][w];
		for ( int y = 0; y < h; y++ )
		{
			GameUtils.readFully( dis, grid[y], 0, w );
		}
		String name = dis.readUTF();
		if ( isZone )
		{
			zoneId = mapId;
			zoneMap = grid;
			if ( loadedMapId != mapId )
			{
				loadedMapId = mapId;
				mapGrid = null;
			}
		}
		else
		{
			loadedMapId = mapId;
			mapGrid = grid;
			mapWidth = w;
			mapHeight = h;
			mapName = name;
		}
		return true;
	}
	
	
	/**
	 * Returns the first record at that column and row, or null.
	 */
	public final byte[] findObject( byte x, byte y )
	{
		if ( objectTable == null )
			return null;
		int count = objectTable.length;
		for ( int i = 0; i < count; i++ )
		{
			if ( objectTable[i][1] == x && objectTable[i][0] == y )
				return objectTable[i];
		}
		return null;
	}
	
	
	/**
	 * Reads a short count, then count six-byte records; a negative count throws on allocation.
	 */
	public final boolean loadObjects( DataInputStream dis )
			throws java.io.IOException
	{
		short count = dis.readShort();
		objectTable = new byte[count][6];
		for ( int i = 0; i < count; i++ )
			GameUtils.readFully( dis, objectTable[i], 0, 6 );
		return true;
	}
	
	
	/**
	 * The count is a single byte, 0..255.
	 */
	public final boolean loadPassTable( DataInputStream dis )
			throws java.io.IOException
	{
		int count = dis.read();
		passTable = new byte[count];
		GameUtils.readFully( dis, passTable, 0, count );
		return true;
	}
	
	
	/**
	 * Cuts frames left to right and drops a partial remainder: width 100 with tileW 16 gives 6
	 * frames.
	 */
	private static Image[] splitImage( Image src, int tileW, int tileH )
	{
		if ( src == null )
			return null;
		int count = src.getWidth() / tileW;
		Image[] frames = new Image[count];
		for ( int i = 0, off = 0; i < frames.length; i++, off += tileW )
		{
			frames[i] = cropImage( src, tileW, tileH, off );
			System.gc();
			Thread.yield();
		}
		return frames;
	}
	
	
	private static Image cropImage( Image src, int width, int height, int xOff )
	{
		Image tile = Image.createImage( width, height );
		Graphics g = tile.getGraphics();
		g.setClip( 0, 0, width, height );
		g.drawImage( src, 0 - xOff, 0, Graphics.TOP | Graphics.LEFT );
		
		return tile;
	}
	
	
	/**
	 * A zero length yields null and a negative one throws; lengths are limited to 32767 bytes.
	 */
	public static Image readImage( DataInputStream dis ) throws IOException
	{
		short n = 0;
		byte[] buffer = null;
		
		if ( (n = dis.readShort()) == 0 )
			return null;
		
		buffer = new byte[n];
		GameUtils.readFully( dis, buffer, 0, buffer.length );
		
		return Image.createImage( buffer, 0, buffer.length );
	}
	
	
	/**
	 * Subtracting the current translation returns the origin to the screen corner.
	 */
	public static void resetGraphics( Graphics g )
	{
		g.translate( -g.getTranslateX(), -g.getTranslateY() );
		g.setClip( 0, 0, GameUtils.screenWidth, GameUtils.screenHeight );
	}
	
	
	/**
	 * Four black copies offset by one pixel in each direction form the outline under the coloured
	 * text.
	 */
	public static void drawOutlinedText( Graphics g, int color, String text,
			int x, int y, int anchor )
	{
		g.setColor( 0x000000 );
		g.drawString( text, x - 1, y, anchor );
		g.drawString( text, x + 1, y, anchor );
		g.drawString( text, x, y + 1, anchor );
		g.drawString( text, x, y - 1, anchor );
		g.setColor( color );
		g.drawString( text, x, y, anchor );
	}
	
	
	/**
	 * The target cell comes from stepPosition as {x, y} and must lie in the grid. The current tile
	 * may forbid leaving by bit rank, and the target may forbid entering by bit (rank+2)&3.
	 * Example: rank 1 tests bit 3 on the target. A kind-3 object on the target also blocks.
	 */
	public final boolean canMove( Role r, byte dir )
	{
		if ( wallFlag )
			return true;
		byte[] next;
		if ( mapGrid == null )
			return false;
		if ( (next = GameUtils.stepPosition( r.posX, r.posY, dir ))[0] < 0
				|| next[0] >= mapGrid[0].length || next[1] < 0
				|| next[1] >= mapGrid.length )
			return false;
		
		// negative pass entries hold a bit mask of blocked directions
		int block = 0;
		// A failed lookup (short or null table) leaves block non-negative, so that tile never
		// blocks.
		try
		{
			block = passTable[mapGrid[r.posY][r.posX] & 127];
		}
		catch ( Exception e )
		{
		}
		
		if ( block < 0 )
		{
			block = -block;
			if ( (1 << r.rank & block) != 0 )
				return false;
		}
		
		try
		{
			block = passTable[mapGrid[next[1]][next[0]] & 127];
		}
		catch ( Exception e )
		{
		}
		
		if ( block < 0 )
			if ( (1 << (r.rank + 2 & 3) & -block) != 0 )
				return false;
		
		byte[] obj;
		if ( (obj = findObject( next[0], next[1] )) != null && obj[2] == 3 )
			return false;
		
		return true;
	}
}
