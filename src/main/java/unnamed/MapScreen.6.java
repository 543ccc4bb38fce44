package unnamed;

import app.engine.HG;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MapScreen
{
	public static int mode;
	public static int scrollX;
	public static int scrollY;
	private static Vector screenStack;
	private static int centerX;
	private static int centerY;
	private static int velocityX;
	private static int velocityY;
	private static int moveX;
	private static int moveY;
	private static int clampCount;
	private static Layer backgroundLayer;
	private static Layer tileLayer;
	private static int bgCount;
	private static double animStartX;
	private static double animStartY;
	private static double animEndY;
	private static Panel ability;
	private static Effects effects;
	public static Hero selectedUnit;
	private static TextScroller messageBox;
	private static boolean busy;
	private static Animator animator;
	private static int[] auxList;
	private static Layer iconLayer;
	private static Layer overlayLayer;
	private static int TILE_SPACE;
	private static int ACCEL_SPACE;
	private static int DECEL_SPACE;
	private static int SPEED_SPACE;
	private static int minZoom;
	private static int selectedIndex2;
	private static String pendingText;
	private static int lastIndex;
	private static int snakeDXT;
	public static int frame;
	public static boolean needsRedraw;
	private static int choice;
	private static int snakeAnchorX;
	private static int snakeWX;
	private static boolean snakeRunning;
	private static int eventFrame;
	private static int snakeDX;
	private static int jumpSpeed;
	private static int snakeStep;
	private static int jumpVelocity;
	private static int barIndex;
	private static int barCount;
	private static boolean hasSaved;
	private static byte[] dataBuffer;
	private static byte saveSlot;
	private static byte phase2;
	private static int hitX;
	private static int hitY;
	private static int hitW;
	private static int hitH;
	private static int selectedSlot;
	private static TextScroller dialogBox;
	private static MapScreen currentWindow;
	private static Hashtable cache;

	public static void initMap()
	{
		choice = -1;
		hasSaved = false;
		
		Engine.setPhase( 0 );
		setMode( 30 );

		hitX = -( Engine.screenWidth >> 3 );
		hitW = -( Engine.screenHeight >> 3 );
		hitY = Engine.offset( 70,5 ) + Engine.width( 70 ) * 3 / 2 - Engine.screenWidth;
		hitH = Engine.offset( 59,6 ) +  ( Engine.width( 70 ) << 1 ) - Engine.screenHeight;

		centerX = Engine.screenWidth >> 1;
		centerY = Engine.screenHeight >> 1;
		TILE_SPACE = Math.max(1, Math.min( Engine.screenWidth, Engine.screenHeight ) * 50 / 750 );
		ACCEL_SPACE = Math.max(1, TILE_SPACE * 50 / 250 );
		DECEL_SPACE = Math.max(1, TILE_SPACE * 50 / 100 );
		SPEED_SPACE = 13;
		minZoom = 1;

		scrollX = Engine.width( 66 ) >> 1;
		scrollY = 0;
		clampScroll();
		cache = Engine.createCache();
		
		screenStack.removeAllElements();	
		
		
		if (LevelPack.isTutorial()) {
			selectedIndex2 = -1;

			Engine.setPhase( 1 );

			// tutorial pages, shown one after another
			currentWindow = new MapScreen();
			currentWindow.showMessage( Engine.text( 65691 ), 1, 0, 1, 0, 0);
			currentWindow.arrowDir = 2;
			screenStack.addElement( currentWindow );
			
			currentWindow = new MapScreen();
			currentWindow.showMessage( Engine.text( 65692 ), 1, 0, 1, 0, 0);
			currentWindow.arrowDir = 3;
			screenStack.addElement( currentWindow );
			
			currentWindow = new MapScreen();
			currentWindow.showMessage( Engine.text( 65693 ), 1, 0, 1, 0, 0);
			currentWindow.arrowDir = 1;
			screenStack.addElement( currentWindow );
			
			currentWindow = new MapScreen();
			currentWindow.showMessage( Engine.text( 65694 ), 1, 0, 1, 0, 0);
			currentWindow.arrowDir = 2;
			screenStack.addElement( currentWindow );
			
			currentWindow = new MapScreen();
			currentWindow.showMessage( Engine.text( 65695 ), 1, 0, 1, 0, 0);
			currentWindow.arrowDir = 1;
			screenStack.addElement( currentWindow );
			
			currentWindow = new MapScreen();
			currentWindow.showMessage( Engine.text( 65696 ), 1, 0, 1, 0, 0);
			currentWindow.arrowDir = 2;
			screenStack.addElement( currentWindow );
			
			currentWindow = new MapScreen();
			currentWindow.showMessage( Engine.text( 65697 ), 1, 0, 1, 0, 0);
			currentWindow.arrowDir = 1;
			screenStack.addElement( currentWindow );
			
			setMode( 36 );
		} else if (!needsRedraw) {
			if (processPendingAction()) {
				if (screenStack.size() == 0) {
					return;					
				}
				MapScreen lastWindow = (MapScreen) screenStack.elementAt(0);
				lastWindow.wnd.setVisibleHeight(lastWindow.wnd.contentHeight - Engine.screenHeight / 4 > 32 ? Engine.screenHeight / 4 : lastWindow.wnd.contentHeight);
				
				screenStack.setElementAt(lastWindow, 0);
				
			} else {
				enter( false );
			}
		} else {
			setMode( 30 );
		}
		
	}

	public static void enter( boolean step )
	{
		if ( step )
		{
			needsRedraw = false;
			GameState.moves--;
		}
		
		lastIndex = -1;
		selectedIndex2 = -1;
		showMessage2( Engine.text( 65537 ) );
	
		snakeAnchorX = Engine.screenHeight - Engine.constant( 72, 16470 ) - Engine.height( 113 ) * 3;
		snakeWX = 0;
		jumpSpeed = 30;
		snakeStep = 2;
		jumpVelocity = jumpSpeed;

		snakeRunning = true;
		eventFrame = 0;
		snakeDX = 4;

		if ( !needsRedraw )
		{
			choice = Engine.randomRange( 0, 100 );
			choice = choice <= 70 ? 1 : 0;
			setMode( 33 );
		} else
		{
			setMode( 30 );
		}
	}

	private static void saveState()
	{
		if ( dataBuffer == null )
			dataBuffer = new byte[ GameState.levels.length ];
		phase2 = GameState.moves;
		saveSlot = GameState.tokens;
		System.arraycopy( GameState.levels, 0, dataBuffer, 0, GameState.levels.length );
	}
	private static void restoreState( boolean reset )
	{
		if ( dataBuffer == null )
			return;

		if ( !reset )
		{
			saveState();
			return;
		}

		GameState.moves = phase2;
		GameState.tokens = saveSlot;
		System.arraycopy( dataBuffer, 0, GameState.levels, 0, GameState.levels.length );
	}
	private static void sendPacket( Vector options, int fireCommand, int fireParam,int leftCommand, int rightCommand, int rightParam, int rightLabel )
	{
		MenuScreen mnu = new MenuScreen();
		mnu.layoutType = 3;

		for (int i = 0; i < options.size(); i++)
		{
			mnu.addItem((int[]) options.elementAt(i));
		}
		
		mnu.fireCommand = fireCommand;
		mnu.leftCommand = fireCommand;
		mnu.fireParam = fireParam;
		mnu.leftParam = fireParam;
		mnu.leftCommandLabel = 16515;
		mnu.rightCommand = rightCommand;
		if ( mnu.fireCommand == -1 )
		{
			mnu.fireCommand = mnu.rightCommand;
			mnu.fireParam = -1;
		}
		mnu.rightParam = -1;
		mnu.rightCommandLabel = rightLabel;
		setMode( 30 );
		HG.pushScene( mnu ); 
	}
	private static void showMessage2( String msg )
	{
		showMessageBox( msg, Engine.color( 34 ) );
	}
	private static void showMessageBox( String msg, int style )
	{
		dialogBox = new TextScroller( Engine.screenWidth - 40 - 2 * Engine.width( 150 ) - 16, Engine.fontHeight( 1 ), 5 );
		Hashtable data = new Hashtable( 1 );
		data.put( "GOLD", String.valueOf( 10 ) );
		String txt = Engine.format( msg, data );
		dialogBox.addText( txt, new int[]{ 17, -1, -1, 1, 0, style, style } );
		dialogBox.setSpeed( 2, 0 );
		dialogBox.resetDelay();
	}
	
	private static boolean hitTestTile()
	{		
		selectedIndex2 = -1;
		dialogBox = null;

		for ( int i = 56; i <= 71; i++ )
		{
			int minY, maxY;
			int minX, maxX;
			minY = 0 - scrollY + Engine.offset( i, 6 );
			maxY = 0 - scrollY + Engine.height( i ) + Engine.offset( i, 6 );
			minX = 0 - scrollX + Engine.offset( i, 5 );
			maxX = 0 - scrollX + Engine.width( i ) + Engine.offset( i, 5 );
			
			if ( centerX >= minX && centerX <= maxX && centerY >= minY && centerY <= maxY && Engine.hitTest( i, 0, 0 - ( scrollX + centerX ), 0 - ( scrollY + centerY ) ) )
			{
				selectedIndex2 = i - 56;
				if ( lastIndex != selectedIndex2 )
				{
					lastIndex = selectedIndex2;
					snakeDXT = 10;
				}
				pendingText = Engine.text( LevelPack.Icons[ selectedIndex2 ] );
				return true;
			}
		}

		lastIndex = -1;
		return false;
	}
	
	public static int tileStatus( int idx )
	{
		if ( idx == -1 )
			return -1;
		if ( GameState.unlocked[ idx ] )
		{
			return -2;
		}
		int count = 0;
		for ( int t = 0; t < GameState.unlocked.length; t++ )
			if ( GameState.unlocked[ t ] )
				if ( LevelPack.slots[ t ].length > 1 )
					count++;
		if ( count < LevelPack.costs[ idx ] )
			return -3;
		for ( int i = 0; i < LevelPack.requires[ idx ].length; i++ )
		{
			if ( LevelPack.requires[ i ][ idx ] )
				if ( GameState.unlocked[ i ] )
				{
					return 0;
				}			
		}
		if ( idx == 0 )
			return 0;
		else return -4;
	}
	private static void pickHint( int type )
	{
		Vector v = new Vector();
		if ( type == 0 )
		{
			for ( int u = 0; u < GameState.counts.length; u++ )
				if ( GameState.counts[ u ] >= 0 )
					v.addElement( new Integer( u ) );
			if ( v.isEmpty() )
				return;
			int boost = ((Integer) v.elementAt( Engine.random(v.size()))).intValue();
			GameState.counts[ boost ]++;
			
			barIndex = boost;
			barCount = 50;

		} else 
			GameState.gold += 10;
	}

	private static void checkSelection()
	{
		if ( velocityX == 0 && velocityY == 0 && !busy )
		{
			busy = true;
			if ( hitTestTile() )
			{
				switch ( tileStatus( selectedIndex2 ) )
				{
					case -2:
					case 0:
						if ( LevelPack.slots[ selectedIndex2 ].length <= 1 )
						{
							showMessageBox( pendingText, Engine.color( 36 ) );
							return;
						}
						showMessageBox( pendingText, Engine.color( 34 ) );
						return;
					default:
						showMessageBox( pendingText, Engine.color( 35 ) );
						break;
				}
			}
		}
	}

	public static void update()
	{
		if ( --barCount <= 0 )
		{
			barCount = 0;
			barIndex = 0;
		}
		switch ( mode )
		{
			case 31:
			case 32:
			case 33:
			case 35:
			case 36:
				break;
			case 34:
				if ( snakeRunning )
				{
					// bouncing event sprite: move, apply gravity and advance the frame
					snakeWX -= jumpVelocity;
					jumpVelocity -= snakeStep;
					if ( ( eventFrame += snakeDX ) >= 10 )
						eventFrame -= 10;
					if ( snakeWX >= 0 )
					{
						jumpVelocity = Math.abs( jumpVelocity ) * 6 / 10;
						snakeDX--;
					}
					if ( snakeDX <= 1 )
					{
						snakeDX = 1;
						jumpVelocity = 0;
						if ( choice == 0 && eventFrame == 0 )
						{
							showMessage2( Engine.text( 65689 ) );
							snakeRunning = false;
							pickHint( choice );
							Engine.playSound( 41 );
							break;
						}
						if ( choice == 1 && eventFrame == 5 )
						{
							showMessage2( Engine.text( 65688 ) );
							snakeRunning = false;
							pickHint( choice );
							Engine.playSound( 40 );
						}
					}
					break;
				}
				needsRedraw = true;
				break;
			default:
				if ( selectedIndex2 > -1 )
					snakeDXT /= 2;
				updateScroll();
				checkSelection();
				break;
		}
		clampScroll();
	}

	public static void paint2( Graphics g )
	{
		int w = Engine.screenWidth / 3;
		if ( Engine.screenWidth % 3 != 0 )
			w++;
		
		int offsetX = 0 - scrollX;
		int offsetY = 0 - scrollY;
		g.setColor( Engine.color( 31 ) );
		g.fillRect( 0, 0, w, Engine.screenHeight );
		g.setColor( Engine.color( 32 ) );
		g.fillRect( w, 0, w, Engine.screenHeight );
		g.setColor( Engine.color( 33 ) );
		g.fillRect( w << 1, 0, w, Engine.screenHeight );
		int a = 0;
		int centeredIdx = -1;
		for ( int i = 56; i <= 71; i++ )
		{
			Engine.drawSprite( g, offsetX, offsetY, i );

			if ( (centeredIdx = i - 56) == selectedIndex2 || i == 71 )
				continue;
			int ix = offsetX + Engine.offset( i, 5 ) + ( Engine.width( i ) >> 1 );
			int iy = offsetY + Engine.offset( i, 6 ) + ( Engine.height( i ) >> 1 );
			
			if ( i == 69 )
				ix -= 10;
			
			if ( GameState.unlocked[ centeredIdx ] && GameState.choices[ centeredIdx ] >= 0 )
			{
				paintTile( g, ix, iy, LevelPack.slots[ centeredIdx ][ GameState.choices[ centeredIdx ] ], (LevelPack.slots[ centeredIdx ].length <= 1 ) );
				if ( LevelPack.slots[ centeredIdx ].length > 1 )
				{
					Engine.drawIcon( g, ix + 14, iy - 2 - 14, 163, 0 );
					Engine.drawIcon( g, ix + 14, iy - 2 - 14, 163, 1 );
				}

			} else
			if ( GameState.counts[ centeredIdx ] > 0 )
			{
				if ( centeredIdx != barIndex || ( barCount % 5 == 0 && centeredIdx == barIndex ) )
				{
					paintTile( g, ix, iy + 2, 152, false );
				}
			}
			if ( tileStatus( centeredIdx ) == 0 )
				Engine.drawIcon( g, ix + 14, iy - 2 - 14, 163, 0 );
		}
		
		// the selected tile is drawn lifted above the map
		if ( snakeDXT < 10 && selectedIndex2 >= 0 && selectedIndex2 + 56 != 71 )
		{
			for ( int i = 1; i <= ( 10 - snakeDXT ); i++ )
				Engine.drawSprite( g, offsetX, offsetY - i, selectedIndex2 + 56 );
			
			int i = selectedIndex2 + 56;
			int ix = offsetX + Engine.offset( i, 5 ) + ( Engine.width( i ) >> 1 );
			int iy = offsetY + Engine.offset( i, 6 ) + ( Engine.height( i ) >> 1 );
			
			if ( i == 69 )
				ix -= 10;

			iy = iy - ( 10 - snakeDXT );
			
			if ( GameState.unlocked[ selectedIndex2 ] && GameState.choices[ selectedIndex2 ] >= 0 )
			{
				paintTile( g, ix, iy, LevelPack.slots[ selectedIndex2 ][ GameState.choices[ selectedIndex2 ] ], LevelPack.slots[ selectedIndex2 ].length <= 1 );
				if ( LevelPack.slots[ selectedIndex2 ].length > 1 )
				{
					Engine.drawIcon( g, ix + 14, iy - 2 - 14, 163, 0 );
					Engine.drawIcon( g, ix + 14, iy - 2 - 14, 163, 1 );
				}
				
			} else
			if ( GameState.counts[ selectedIndex2 ] > 0 )
			{
				if ( selectedIndex2 != barIndex || ( barCount % 5 == 0 && selectedIndex2 == barIndex ) )
				{
					paintTile( g, ix, iy + 2, 152, false );
				}
			}
			if ( tileStatus( selectedIndex2 ) == 0 )
				Engine.drawIcon( g, ix + 14, iy - 2 - 14, 163, 0 );

		}
		switch ( mode )
		{
			case 31:
			{
				int w2 = Engine.width( 104 ) * LevelPack.slots[ selectedIndex2 ].length;
				w2 += 8 + 8;
				int startX = ( Engine.screenWidth >> 1 ) - ( w2 >> 1 );
				int topH = drawLeftCap( null, ( Engine.screenWidth >> 1 ) - ( w2 >> 1 ), Engine.screenHeight >> 1, w2 );
				int midH = drawRightCap( null, ( Engine.screenWidth >> 1 ) - ( w2 >> 1 ), Engine.screenHeight >> 1, w2 );
				drawLeftCap( g, ( Engine.screenWidth >> 1 ) - ( w2 >> 1 ), ( Engine.screenHeight >> 1 ) - topH - midH / 2, w2 );
				drawRightCap( g, ( Engine.screenWidth >> 1 ) - ( w2 >> 1 ), ( Engine.screenHeight >> 1 ) - midH / 2, w2 );
				drawMiddle( g, ( Engine.screenWidth >> 1 ) - ( w2 >> 1 ), ( Engine.screenHeight >> 1 ) + midH / 2, w2 );
				
				for ( int s = 0; s < LevelPack.slots[ selectedIndex2 ].length; s++ )
					drawSmallCell( g, startX + 10 + s * Engine.height( 104 ) - Engine.offset( 104, 5 ), ( Engine.screenHeight >> 1 ) - midH / 2 - Engine.offset( 104, 6 ), LevelPack.slots[ selectedIndex2 ][ s ],	selectedSlot == s);					
				
				paintHud( g );
				return;
			}
			case 32:
			{
				int startX = Engine.screenWidth / 12;
				int startY = ( Engine.screenHeight >> 1 ) - Engine.screenWidth / 12;
				int w2 = Engine.screenWidth - 2 * ( Engine.screenWidth / 12 );
				int topY = startY;
				int butX = startX + 10;
				int butW = Engine.screenWidth - ( butX << 1 );
				int h = ( Math.max( Engine.fontHeight( 1 ), Engine.height( 113 ) ) << 1 ) + ( Engine.height( 113 ) << 1 );
				int maxY_; 
				if ( ( maxY_ = startY + ( Engine.constant( 115, 16492 ) << 2 ) - ( Engine.screenHeight - h ) ) > 0 )
					topY = startY -= maxY_;
				
				if ( w2 > 240 )
				{
					w2 = 240;
					butX = ( startX = Engine.screenWidth / 2 - 120 ) + 10;
					butW = 220;
				}
				
				int tokensY = topY + drawLeftCap( g, startX, startY, w2 );
				int levelY = tokensY + drawRightCap( g, startX, tokensY, w2 );
				drawMiddle( g, startX, levelY + drawRightCap( g, startX, levelY, w2 ), w2 );
				
				drawGrid3( g, butX, tokensY, 0xd0000 | GameState.tokens, false, 0x02 );
				drawBarTicks( g, butX, levelY, GameState.levels[ selectedIndex2 ], Math.min( dataBuffer[ selectedIndex2 ] + ( saveSlot < phase2 ? saveSlot : phase2 ), 5 ), true, butW );
				break;
			}
			case 33:
			case 34:
				Engine.drawImage( g, Engine.screenWidth >> 1, snakeAnchorX + snakeWX, 72, 16461 + eventFrame, 3 );
				paintHud( g );
				return;
			case 35:
			{
				drawCursor( g, centerX, centerY );
				Engine.drawNumber( g, centerX, centerY, GameState.moves, 3, 114 );
				if ( tileStatus( selectedIndex2 ) != -2 )
				{
					Engine.drawIcon( g, centerX, centerY, 166, 16547 );
					Engine.drawIcon( g, centerX, centerY + 5, 164, 16527 );
				}
				if ( selectedIndex2 >= 0 && GameState.tokens > 0 && GameState.moves > 0 && !GameState.unlocked[ selectedIndex2 ] && GameState.levels[ selectedIndex2 ] < 5 )
				{
					Engine.drawIcon( g, centerX, centerY, 166, 16548 );
					Engine.drawIcon( g, centerX, centerY - 5, 164, 16526 );
				}
				if ( GameState.moves > 0 )
				{
					Engine.drawIcon( g, centerX, centerY, 166, 16550 );
					Engine.drawIcon( g, centerX - 5, centerY, 164, 16528 );
				}
				if ( GameState.unlocked[ selectedIndex2 ] && GameState.moves > 0 && LevelPack.slots[ selectedIndex2 ].length > 1 )
				{
					Engine.drawIcon( g, centerX, centerY, 166, 16549 );
					Engine.drawIcon( g, centerX + 5, centerY, 164, 16529 );
				}
				paintHud( g );
				paintMessage( g, 1 );
				return;
			}
			case 36:
				if ( screenStack.size() != 0 )
					( ( MapScreen ) screenStack.elementAt( 0 ) ).paintWindow( g );
				paintHud( g );
				return;
			default:
				break;
		}

		Engine.drawIcon( g, centerX, centerY, 167, 16551 );
		paintHud( g );
	}

	
	private static void paintTile( Graphics g, int cx, int cy, int data, boolean scout )
	{
		if ( data != 152 )
		{
			drawSmallCell( g, cx - ( Engine.width( GameState.spriteIds[ data >> 16 & 0xff ] ) >> 1 ), cy - ( Engine.height( GameState.spriteIds[ data >> 16 & 0xff ] ) >> 1), data & 0xff0000 | ( scout? 1: 0 ), false );
		} else
		{
			Engine.drawIcon( g, cx - ( Engine.width( data ) >> 1 ), cy - ( Engine.height( data ) >> 1 ), data, 16524 );
		}
	}
	
	private static void paintMessage( Graphics g, int maxRows )
	{
		if ( dialogBox != null )
		{
			int pH = Engine.height( 113 ) + Math.max( dialogBox.height, Engine.height( 113 ) ) * maxRows;
			int pY = Engine.screenHeight - pH;
			Engine.drawPanel( g, Engine.width( 150 ) + 8, pY, Engine.screenWidth - ( ( Engine.width( 150 ) << 1 ) + 16 ), pH, 113 );
			if ( maxRows == 1 )
				dialogBox.paint( g, Engine.screenWidth / 2, pY + pH / 2, 3 );
			else 
				dialogBox.paint( g, Engine.screenWidth / 2, pY + pH / 2, 17 );
		}
	}
	private static void paintHud( Graphics g )
	{
		if ( g == null )
			return;
		if ( HG.hasScene() )
			return;

		int y = 0;
		int x = 0;
		if ( mode != 34 && mode != 33 )
		{
			int eventX = Engine.screenWidth;
			drawGridRowAt( g, 0, y, false, 2, 0x010000 );
			Engine.drawImage( g, x, y + Engine.constant( 106, 16478 ) / 2,  85, 0, 6 );

			Engine.drawNumber( g, x + Engine.width( 85 ) + 2, y + Engine.constant( 106, 16478 ) / 2, GameState.tokens, 6, 114 );

			int n = 1;
			int s = GameState.gold;
			do
			{
				n++;
			} while ( (s /= 10) > 10 );
			drawGridRowAt( g, eventX - 24 - n * 14 + 2, y, false, n, 0x010000 );
			Engine.drawImage( g, eventX + x, y + Engine.constant( 106, 16478 ) / 2,  79, 0, 10 );

			Engine.drawNumber( g, eventX + x - 2 - Engine.width( 79 ), y + Engine.constant( 106, 16478 ) / 2, GameState.gold, 10, 114 );
			
			int tcount = 0;

			for ( int t = 0; t < GameState.unlocked.length; t++ )
				if ( GameState.unlocked[ t ] )
					if ( LevelPack.slots[ t ].length > 1 )
						tcount++;

			drawGridRowAt( g, ( eventX >> 1 ) - 26, y, false, 2, 0x010000 );
			Engine.drawNumber( g, eventX >> 1, y + Engine.constant( 106, 16478 ) / 2, tcount, 10, 114 );
			Engine.drawImage( g, eventX >> 1,	y + Engine.constant( 106, 16478 ) / 2, 163, 0, 6 );
			Engine.drawImage( g, eventX >> 1,	y + Engine.constant( 106, 16478 ) / 2, 163, 1, 6 );
		}

		switch ( mode )
		{
			case 30:
			case 32:
				boolean showCost = ( selectedIndex2 >= 0 && ( selectedIndex2 + 56 ) != 71 ) && ! GameState.unlocked[ selectedIndex2 ];
					
				paintMessage( g, showCost ? 2 : 1 );
				if ( showCost )
				{
					int pH = Engine.height( 113 ) + Math.max( dialogBox.height, Engine.height( 113 ) );
					int pY = Engine.screenHeight - pH;
					Engine.drawNumber( g, ( Engine.screenWidth >> 1 ) - 2, pY, LevelPack.costs[ selectedIndex2 ], 10, 114 );
					Engine.drawImage( g, Engine.screenWidth >> 1,	pY, 163, 0, 6 );
					Engine.drawImage( g, Engine.screenWidth >> 1,	pY, 163, 1, 6 );
				}
				
			break;
			case 31:
				paintMessage( g, 1 );
				break;
			case 33:
			case 34:
				paintMessage( g, 1 ); 
			break;
			default:
				break;
		}
		if ( selectedIndex2 > -1 && ( selectedIndex2 + 56 ) != 71 &&
				( mode == 32 || ( GameState.counts[ selectedIndex2 ] > 0) || GameState.levels[ selectedIndex2 ] > 0 ) &&
				mode != 35 && mode != 36 )
		{
			int pH = Engine.height( 113 ) + ( Math.max( dialogBox.height, Engine.height( 113 ) ) << 1 );
			Engine.drawImage( g, Engine.width( 148 ) + Engine.width( 113 ), Engine.screenHeight - pH, 147, 1, 36 );
			Engine.drawImage( g, Engine.screenWidth - Engine.width( 148 ) - Engine.width( 113 ), Engine.screenHeight - pH, 147, 3, 40 );

			Engine.drawImage( g, Engine.width( 148 ) + Engine.width( 113 ), Engine.screenHeight - pH, 73, 0, 40 );
			Engine.drawImage( g, Engine.screenWidth - Engine.width( 148 ) - Engine.width( 113 ), Engine.screenHeight - pH, 73, 0, 36 );

			Engine.drawNumber( g, Engine.width( 148 ) + Engine.width( 113 ) - Engine.width( 73 ) / 2, Engine.screenHeight - pH - Engine.height( 73 ) / 2, GameState.levels[ selectedIndex2 ] > 0 ? ( int ) GameState.levels[ selectedIndex2 ] : 0, 3, 114 );
			Engine.drawNumber( g, Engine.screenWidth - Engine.width( 148 ) - Engine.width( 113 ) + Engine.width( 73 ) / 2, Engine.screenHeight - pH - Engine.height( 73 ) / 2, GameState.counts[ selectedIndex2 ] > 0 ? ( int ) GameState.counts[ selectedIndex2 ] : 0, 3, 114 );
		}
		boolean showSelect = true; 
		boolean showMenu = true;
		if ( mode == 33 || mode == 34 )
			showMenu = false;
		if ( mode == 35 )
			showSelect = false;
		int rightCommand = 16516; 
		if ( mode == 30 || mode == 36 )
			rightCommand = 16518;
		drawFrame( g );
		if ( showMenu )
		{
			Engine.drawIcon( g, Engine.screenWidth, Engine.screenHeight, 148, 16511 );
			Engine.drawIcon( g, Engine.screenWidth, Engine.screenHeight, 150, rightCommand );
		}
		if ( showSelect )
		{
			Engine.drawImage( g, 0, Engine.screenHeight, 148, 0, 36 );
			Engine.drawImage( g, 0, Engine.screenHeight, 150, 16515, 36 );
		}
	}
	private static void clampScroll()
	{
		int top = hitW;
		int bottom = hitH;
		int left = hitX;
		int right = hitY;
		if ( scrollX < left )
			scrollX = left;
		if ( scrollX > right )
			scrollX = right;

		if ( scrollY > bottom )
			scrollY = bottom;
		if ( scrollY < top )
			scrollY = top;
		
		
	}
	public static boolean hasPending( )
	{
		moveX = 0;
		moveY = 0;
		switch ( mode )
		{
			case 36:
				if ( screenStack.isEmpty() )
					return false;
				return (( MapScreen ) screenStack.elementAt( 0 ) ).resetScroll();
			default:
				return false;
		}
	}

	
	private TextScroller wnd;
	private int arrowDir = -1;

}
