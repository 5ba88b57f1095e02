import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet implements PlayerListener, Runnable
{
    public GameCanvas screen;
    public static Main instance;
    public Graphics screenGraphics;
    public int counter;
    private int[] workValues = new int[72];
    private int mode;
    private long[] timeValues = new long[10];
    private String pendingText = "";
    private boolean optionFlag = true;
    private final Object[] loadedObjects = new Object[18];
    private final int[] objectIds = new int[18];
    private final int[] intValues = new int[69];
    private String currentText;
    public final byte[] buffer = new byte[12700];
    private byte[][] resourceData = new byte[38][];
    private int lastTrack = -1;
    private long deadline;
    private long elapsedTime;
    private long flagBits;
    private long lastTick;
    private long elapsed;
    private long frameTime;
    private int hudIndex;
    private long startTime;
    private long deadline2;
    public int[] extraValues = new int[6];
    public int cheatCodeSequenceIndex = -1;
    private static int[][] palette;
    private static int[] emptyInts;
    private Actor firstActor;
    private boolean actorsChanged;
    public Stopwatch clock = new Stopwatch( MenuController.getTimeSource() );
    private static final String emptyString = new String();
    private int menuCount;
    private String currentLabel;
    private int menuIndex;
    private boolean localeLoading;
    private final Cell[] objectSlots = new Cell[ 7 ];
    private static final byte[] altStartColors = toBytes( "" );
    private static final byte[] altEndColors = toBytes( "" );
    private static final byte[] encodedBytes = toBytes( "" );
    private static final byte[] packedBytes = toBytes( "" );
    private static final byte[] workBytes = new byte[772];
    private static int sharedValue;
    public int cursorX;
    public int cursorY;
    private Thread[] workerThreads = new Thread[3];
    private Image[] splashImages;
    public int splashIndex;
    private int splashShownAt;
    private volatile boolean loaded;
    private int[] layoutValues = new int[2];
    private int loadStage;
    public boolean splashDone;
    public boolean pendingFlag = false;
    public final Main self = this;
    public static final byte[] staticBytes;
    public static final byte[] sharedBytes;
    public static final byte[] constantBytes;
    public int itemValue;
    public short shortValue;
    public static int[] sharedTable;
    public static int[] auxTable;
    private int auxValue;
    public int selection = -1;
    public byte mapFlag = 0;
    public boolean optionEnabled = false;
    public static final short panelWidth;
    public short offsetRow;
    public static final short lineHeight;
    public int combo;
    public boolean cheatRequested = false;
    private int pendingValue;
    public long gameStart;
    public int rewardCount;
    public boolean finished;

    public final boolean isFlagSet( int flag )
    {
        return ( deadline & 1L << flag ) > 0L;
    }
    
    public final void clearDeadline()
    {
        deadline = 0L;
    }
    
    public final void clearHeld()
    {
        flagBits = 0L;
        lastTick = 0L;
    }
    
    public final int getHudIndex()
    {
        return hudIndex;
    }
    
    public final long getStartTime()
    {
        return startTime;
    }
    
    public final void clearEvents()
    {
        deadline &= ~elapsedTime;
        elapsedTime = 0L;
        flagBits &= ~elapsed;
        elapsed = 0L;
        lastTick &= ~frameTime;
        frameTime = 0L;
    }
    
   /**
    * Steps an index within [0, last) by the current direction;
    * wraps around when ring is set, otherwise clamps at the ends.
    */
    public final int cycleIndex( int current, int last, boolean ring )
    {
        switch ( getDirectionMask() )
        {
        case 1:
            {
                if ( --current < 0 )
                    current = ring ? last - 1 : 0;
                clearDeadline();
                break;
            }
        case 4:
            {
                current++;
                if ( current > last - 1 )
                    current = ring ? 0 : last - 1;
                clearDeadline();
                break;
            }
        default:
            break;
        }
        return current;
    }
    
    
    // Secret cheat key sequence: * # 0 1 0
    public final synchronized void onKey( int key )
    {
        switch ( cheatCodeSequenceIndex )
        {
        case -1:
            {
                if ( key == Canvas.KEY_STAR )
                {
                    cheatCodeSequenceIndex = 0;
                }
                break;
            }
    
        case 0:
            {
                if ( key == Canvas.KEY_POUND )
                {
                    cheatCodeSequenceIndex = 1;
                    break;
                }
                // Wrong order, start over
                cheatCodeSequenceIndex = -1;
                break;
            }
            
        case 1:
            {
                if ( key == Canvas.KEY_NUM0 )
                {
                    cheatCodeSequenceIndex = 2;
                    break;
                }
                cheatCodeSequenceIndex = -1;
                break;
            }
    
        case 2:
            {
                if ( key == Canvas.KEY_NUM1 )
                {
                    cheatCodeSequenceIndex = 3;
                    break;
                }
                cheatCodeSequenceIndex = -1;
                break;
            }
    
        case 3:
            {
                // Final step: 0
                if ( key == Canvas.KEY_NUM0 )
                {
                    cheatCodeSequenceIndex = 4;
                    cheatRequested = true;
                    break;
                }
                cheatCodeSequenceIndex = -1;
                break;
            }

        default:
            break;
        }

        if ( key == 0 ) return;

        final Main main = getSelf();
        if ( main.isEnabled() )
        {
            // Store the last key and the time at which it was pressed
            hudIndex = key;
            startTime = MenuController.currentTime();
            // Save the raw key value in the bitfield registers
            if ( key >= 0 && key <= 63 )
            {
                flagBits |= 1L << key;
            }
            else if ( key < 0 && key >= -63 )
            {
                lastTick |= 1L << -key;
            }
        }

        if ( handleSystemKey( key ) )
        {
            return;
        }

        // Before loading finishes, keys drive the language menu
        if ( ( !main.isLoaded() && main.handleNavKey( key ) ) ||
            !main.isEnabled() )
        {
            return;
        }
        
        // Save the mapped game action in the action register
        final int action = gameActionOf( key );
        if ( action != 0 )
        {
            deadline |= 1 << action;
        }
        
        trackNumberKey( key );

        if ( handleMenuKey( key ) )
        {
            return;
        }
        if ( action == 0 || !MenuController.handleKey( action ) )
        {
            MenuController.runAction( 27 );
        }
    }

    public final synchronized void onKeyReleased( int key )
    {
        hudIndex = 0;
        if ( key == 0 ) return;

        // Store the time at which the key was released
        deadline2 = MenuController.currentTime();
        // Save the raw key value in the bitfield registers
        if ( key >= 0 && key <= 63 )
        {
            elapsed |= 1L << key;
        }
        else if ( key < 0 && key >= -63 )
        {
            frameTime |= 1L << -key;
        }

        // Save the mapped game action in the release register
        int action = gameActionOf( key );
        if ( action != 0 )
        {
            elapsedTime |= 1L << action;
        }
    }

   /**
    * Moves the menu selection or runs the selected item
    * when the menu has items.
    */
    private final boolean handleMenuKey( int key )
    {
        if ( MenuController.getItemCount() == 0 )
        {
            return false;
        }

        int oldSelection = MenuController.getSelection();
        int newSelection = cycleIndex( MenuController.getSelection(), MenuController.getItemCount(), true );
        if ( newSelection != oldSelection )
        {
            MenuController.setSelection( newSelection );
            return true;
        }

        if ( isFlagSet( Canvas.FIRE ) )
        {
            MenuController.runSelectedItem();
            return true;
        }

        return false;
    }

    public final int gameActionOf( int key )
    {
        if ( key == 0 ) return Canvas.FIRE;
        // Soft keys carry no game action
        if ( key == -6 ) return 0;
        if ( key == -7 ) return 0;
        return ( ( Canvas ) this.screen ).getGameAction( key );
    }

    // '*' starts a hex number, digits extend it, '#' commits it
    public final void trackNumberKey( int key )
    {
        if ( key == Canvas.KEY_STAR )
        {
            lastTrack = 0;
        }
        else if ( key == Canvas.KEY_POUND )
        {
            getSelf().commitTrack( lastTrack );
            lastTrack = -1;
        }
        else if ( key >= 48 && key <= 57 )
        {
            lastTrack <<= 4;
            lastTrack |= ( key - 48 );
        }
    }

// // // // // // // // // // // // // // // // // // // // Data handling //

    public final void loadRecord()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore( "gamedata", false );
            if ( store == null )
            {
                reset();
                return;
            }
            if ( store.getNumRecords() == 0 )
            {
                reset();
                return;
            }
            store.getRecord( 1, buffer, 0 );
            readState( buffer, 0 );
            store.closeRecordStore();
        }
        catch ( Exception exception )
        {
            reset();
        }
    }

    public final void saveRecord()
    {
        try
        {
            int len = readUnsigned( buffer, 0 );
            RecordStore store = RecordStore.openRecordStore( "gamedata", true );
            if ( store.getNumRecords() == 0 )
            {
                store.addRecord( buffer, 0, len );
            }
            else
            {
                store.setRecord( 1, buffer, 0, len );
            }
            store.closeRecordStore();
        }
        catch ( Exception ignored )
        {
        }
    }

    public static final int tableLength( int table )
    {
        return palette[ table ].length / emptyInts[ table ];
    }

    public static final int paletteAt( int table, int row, int col )
    {
        return palette[ table ][ emptyInts[ table ] * row + col ];
    }
    
    public final void loadPalettes()
    {
        loadResourceSize( "" );
        int palIndex = 3; // skip 3 bytes
        byte numTables = buffer[ palIndex++ ];
        palette = new int[ numTables ][];
        emptyInts = new int[ numTables ];
        for ( int palCount = 0; palCount < numTables; palCount++ )
        {
            // Number of columns, then the byte width of each column
            byte maxWidth = buffer[ palIndex++ ];
            byte[] values = new byte[ maxWidth ];
            for ( int tmpCount = 0; tmpCount < maxWidth; tmpCount++ )
            {
                values[ tmpCount ] = buffer[ palIndex++ ];
            }
            int maxHeight = buffer[ palIndex++ ] & 0xff;
            int[] table = new int[ maxHeight * maxWidth ];
            int memCount = 0;
            for ( int row = 0; row < maxHeight; row++ )
            {
                for ( int col = 0; col < maxWidth; col++ )
                {
                    int curValue = 0;
                    for ( int numToks = 0; numToks < values[ col ]; numToks++ )
                    {
                        int shifted = curValue << 8;
                        int next = buffer[ palIndex++ ];
                        // Only the leading byte keeps its sign
                        if ( numToks > 0 )
                        {
                            next &= 0xff;
                        }
                        curValue = shifted | next;
                    }
                    table[ memCount++ ] = curValue;
                }
            }
            palette[ palCount ] = table;
            emptyInts[ palCount ] = maxWidth;
        }
    }

    public final Actor getFirstActor()
    {
        return firstActor;
    }

    public final void updateActors()
    {
        actorsChanged = false;
        for ( Actor actor = this.firstActor; actor != null; actor = actor.next() )
        {
            actor.update();
            if ( actorsChanged )
            {
                return;
            }
        }
    }

    public final void removeAllActors()
    {
        while ( firstActor != null )
        {
            firstActor.remove();
        }
    }

    public final void addActor( Actor actor )
    {
        onActorAdded( actor );
        insertActor( actor, null, firstActor );
        actor.onAttached();
    }

    public final void removeActor( Actor actor )
    {
        onActorRemoved( actor );
        unlinkActor( actor );
        actor.onDetached();
    }

    // Inserts the actor into the list, kept sorted by priority
    public final void insertActor( Actor actor, Actor previous, Actor next )
    {
        int priority = actor.getPriority();
        for ( ; next != null && next.getPriority() < priority; next = next.next() )
        {
            previous = next;
        }
        for ( ; previous != null && previous.getPriority() > priority; previous = previous.previous() )
        {
            next = previous;
        }
        Actor.link( previous, actor );
        Actor.link( actor, next );
        if ( previous == null )
        {
            this.firstActor = actor;
        }
    }

    public final void unlinkActor( Actor actor )
    {
        if ( actor == firstActor )
        {
            firstActor = actor.next();
        }
        Actor.link( actor.previous(), actor.next() );
    }

    public final int getClockTime()
    {
        return clock.getTime();
    }

    public final void onActorAdded( Actor actor ) {}

    public final void onActorRemoved( Actor actor ) {}

    public final void updateActor( Actor actor, long time ) {}

    // Fixed-point division with 12 fractional bits
    public static int fixedDiv( int value, int divisor )
    {
        return ( int )( ( ( long )value << 12 ) / divisor );
    }

    // Binary search in the sorted table for an entry close to value << 4
    public static final int searchTable( int value )
    {
        int target = value << 4;
        int low = 0;
        int high = sortedTable.length - 1;
        int middle = ( low + high ) / 2;
        do
        {
            int entry = sortedTable[ middle ];
            if ( abs( entry - target ) < 572 )
            {
                return middle;
            }
            if ( entry > target )
            {
                high = middle - 1;
            }
            else
            {
                low = middle + 1;
            }
            middle = ( low + high ) / 2;
        }
        while ( low < high );
        return middle;
    }

    public static final void drawImage( Graphics graphics, Object o, int x, int y, int anchor, int transform )
    {
        Image image = ( Image )o;
        if ( transform == 0 )
        {
            graphics.drawImage( image, x, y, anchor );
        }
        else
        {
            graphics.drawRegion( image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, 20 );
        }
    }

    public final Image loadImage( String path )
    {
        try
        {
            return Image.createImage( path );
        }
        catch ( IOException e1 )
        {
            return null;
        }
    }

    public static final Image createImage( byte[] data, int length )
    {
        return Image.createImage( data, 0, length );
    }

    public static final void drawFrame( Graphics graphics, int x, int y, int width, int height, Object o, int frame, int transform )
    {
        Image image = ( Image )o;
        int columns = image.getWidth() / width;
        graphics.drawRegion( image, frame % columns * width, frame / columns * height, width, height, transform, x, y, 20 );
    }

    public final void runLoop()
    {
        try
        {
            while ( !isWorkerAlive( 0 ) )
            {
                long currentTimeMillis = System.currentTimeMillis();
                getSelf().tick();
                int spent = ( int )( System.currentTimeMillis() - currentTimeMillis );
                try
                {
                    Thread.sleep( max( 10, 60 - spent ) );
                }
                catch ( InterruptedException e1 )
                {
                }
            }
        }
        catch ( Exception ignored )
        {
        }
    }

    public final void prepare() {}

    public final void startMainLoop()
    {
        startWorker( 0 );
    }

    public final void stopMainLoop()
    {
        clearWorkerSlot( 0 );
    }

    public final void cancelMainLoop()
    {
        clearWorkerSlot( 0 );
    }

    public final void paintGame( Graphics graphics, int width, int height )
    {
        if ( !getSelf().isDialogShown() )
        {
            MenuController.update();
            MenuController.validate();
            getSelf().clearEvents();
        }
        graphics.setClip( 0, 0, width, height );
        MenuController.paint( graphics );
    }

    public final void requestRepaint()
    {
        screen.refresh();
    }

    public final void release() {}

    public final boolean handleSystemKey( int key )
    {
        Main main = getSelf();
        if ( main.isDialogShown() )
        {
            if ( key == -6 )
            {
                main.closeDialog();
            }
            return true;
        }
        if ( main.isLocaleLoading() )
        {
            if ( key == -6 )
            {
                return true;
            }
            return false;
        }
        if ( !main.isEnabled() )
        {
            return false;
        }
        if ( key == -6 )
        {
            MenuController.pressSoftKey( 0 );
        }
        else if ( key != -7 && key != -11 )
        {
            if ( key != 0 )
            {
                return false;
            }
            MenuController.pressSoftKey( 3 );
        }
        else
        {
            MenuController.pressSoftKey( 1 );
        }
        return true;
    }

    public final void onLanguageMenuChanged() {}

    public final void flush() {}

    public final String getCurrentLabel()
    {
        return currentLabel;
    }

    public final int getMenuIndex()
    {
        return menuIndex;
    }

    public final void chooseLanguage()
    {
        countLanguages();
        currentLabel = getLocaleCode();
        if ( currentLabel == null )
        {
            currentLabel = "";
        }
        if ( currentLabel == null )
        {
            // Show the language menu and wait for a choice
            localeLoading = true;
            onLanguageMenuChanged();
            screen.refresh();
            synchronized ( emptyString )
            {
                do
                {
                    try
                    {
                        emptyString.wait();
                    }
                    catch ( InterruptedException e1 )
                    {
                    }
                }
                while ( currentLabel == null );
            }
            localeLoading = false;
            onLanguageMenuChanged();
        }
    }

    public final void paintLanguageMenu( Graphics graphics, int width, int height )
    {
        graphics.setClip( 0, 0, width, height );
        graphics.setColor( 16777215 );
        graphics.fillRect( 0, 0, width, height );
        if ( !localeLoading )
        {
            return;
        }
        Font font = getMenuFont();
        int rowHeight = min( font.getHeight() + 2, 320 / ( menuCount == 0 ? 1 : menuCount ) );
        graphics.setFont( font );
        int start = 0;
        int y = height / 2 - menuCount * rowHeight / 2;
        for ( int row = 0; row < menuCount; row++ )
        {
            if ( menuIndex == row )
            {
                graphics.setColor( 4473924 );
                graphics.fillRect( 0, y, width, rowHeight );
                graphics.setColor( 16777215 );
            }
            else
            {
                graphics.setColor( 4473924 );
            }
            int indexOf = "English,Deutsch,Espa\ufffdol,Fran\ufffdais,Italiano".indexOf( ',', start );
            if ( indexOf == -1 )
            {
                indexOf = "English,Deutsch,Espa\ufffdol,Fran\ufffdais,Italiano".length();
            }
            graphics.drawSubstring( "English,Deutsch,Espa\ufffdol,Fran\ufffdais,Italiano", start, indexOf - start, width / 2,
                    y + 1, 17 );
            y += rowHeight;
            start = indexOf + 1;
        }
        graphics.setColor( 4473924 );
        graphics.drawString( splitField( "\u9009\u62e9,W\u92d2len,Selecc.,S\u9598ect.,Selez.", menuIndex, ',' ), 2, 318, 36 );
    }

    public final boolean handleNavKey( int key )
    {
        int action = gameActionOf( key );
        if ( action == 6 )
        {
            nextLanguage();
        }
        else if ( action == 1 )
        {
            previousLanguage();
        }
        else
        {
            if ( action != 8 && action != 5 )
            {
                return false;
            }
            selectLanguage();
        }
        return true;
    }

    private final void nextLanguage()
    {
        menuIndex++;
        if ( menuIndex >= menuCount )
        {
            menuIndex = 0;
        }
        screen.refresh();
        onLanguageMenuChanged();
    }

    private final void previousLanguage()
    {
        menuIndex--;
        if ( menuIndex < 0 )
        {
            menuIndex = menuCount - 1;
        }
        screen.refresh();
        onLanguageMenuChanged();
    }

    public boolean isLocaleLoading()
    {
        return localeLoading;
    }

    public final void selectLanguage()
    {
        currentLabel = splitField( "", menuIndex, ',' );
        synchronized ( emptyString )
        {
            emptyString.notifyAll();
        }
    }

    // Language part of the device locale, if it is supported
    private String getLocaleCode()
    {
        String property = System.getProperty( "microedition.locale" );
        if ( property != null && !property.equals( "" ) )
        {
            int indexOf = property.indexOf( '-' );
            if ( indexOf == -1 )
            {
                indexOf = property.indexOf( '_' );
            }
            if ( indexOf != -1 )
            {
                property = property.substring( 0, indexOf );
            }
            if ( !property.equals( "" ) && "".indexOf( property ) != -1 )
            {
                if ( property.equals( "" ) )
                {
                    property = "";
                }
                return property;
            }
        }
        return null;
    }

    private void countLanguages()
    {
        menuCount = 1;
        for ( int indexOf = "".indexOf( ',', 0 ); indexOf != -1; indexOf = ""
                .indexOf( ',', indexOf + 1 ) )
        {
            menuCount++;
        }
    }

    public final void drawLine( Graphics graphics, int x1, int y1, int x2, int y2 )
    {
        graphics.drawLine( x1, y1, x2, y2 );
    }

    public final synchronized Cell prepareSlot()
    {
        Cell cell = currentSlot();
        cell.setLabel( getSlotTitle() );
        return cell;
    }

    public final Cell currentSlot()
    {
        return objectSlots[ paletteAt( 0, MenuController.getState(), 8 ) ];
    }

    private final String getSlotTitle()
    {
        int title = paletteAt( 0, MenuController.getState(), 9 );
        return title == 0 ? getMenuTitle() : getString( 42 + title - 1 );
    }

    public final void setObjectSlot( Cell cell, int slot, long config, int int0, int int1 )
    {
        configureSlot( cell, config, int0, int1 );
        objectSlots[ slot ] = cell;
    }

    public final void configureSlot( Cell cell, long config, int int0, int int1 )
    {
        cell.configure( config, int0, int1 );
    }
    
    public final void setupSlots()
    {
        Main main = getSelf();
        main.setObjectSlot( new Cell( main ), 0, 1407782920519713L, 1, 3 );
        main.setObjectSlot( new Cell( main ), 1, 1688935774945560L, 2, 3 );
        main.setObjectSlot( new Cell( main ), 2, 1688935774945560L, 2, 3 );
        main.setObjectSlot( new Cell( main ), 3, 2814921580216580L, 2, 3 );
        main.setObjectSlot( new Cell( main ), 4, 1126479742632101L, 2, 3 );
        main.setObjectSlot( new Cell( main ), 5, 1126479742632101L, 2, 3 );
        main.setObjectSlot( new Cell( main ), 6, 1126479742632101L, 2, 3 );
    }

    public final String getMenuTitle()
    {
        switch ( MenuController.getState() )
        {
        case 12:
        {
            return getStateTitle12();
        }
        case 16:
        {
            return getStateTitle16();
        }
        case 22:
        {
            return getStateTitle22();
        }
        case 24:
        {
            return getStateTitle24();
        }
        case 29:
        {
            return getStateTitle29();
        }
        case 36:
        {
            return getStateTitle36();
        }
        case 47:
        {
            return getStateTitle47();
        }

        default:
            return null;
        }
    }

    public final int getValue()
    {
        switch ( MenuController.getState() )
        {
        case 25:
        {
            return cursorX;
        }

        case 26:
        {
            return cursorY;
        }

        case 37:
        {
            return cursorX;
        }
        
        default:
            return MenuController.getSelection();
        }
    }

    public final void setValue( int int0 )
    {
        final int state = MenuController.getState();
        switch ( state )
        {
        case 25:
        {
            cursorX = int0;
            break;
        }
        
        case 26:
        {
            cursorY = int0;
            break;
        }
        
        case 37:
        {
            cursorX = int0;
            break;
        }

        default:
            MenuController.setSelection( int0 );
        }
    }

    public final int getCountValue()
    {
        switch ( MenuController.getState() )
        {
        case 25:
        {
            return getSizeCount();
        }
        case 26:
        {
            return getStage();
        }
        case 37:
        {
            return getSizeCount();
        }

        default:
            return MenuController.getItemCount();
        }
    }

    public final int getValueAt( int int0 )
    {
        switch ( MenuController.getState() )
        {
        case 25:
        {
            return getOptionValue( int0 );
        }

        case 26:
        {
            return getCount( int0 );
        }

        case 37:
        {
            return getOptionValue( int0 );
        }
        
        default:
            return getItemValue( int0 );
        }
    }

    public final String getLabelAt( int int0 )
    {
        switch ( MenuController.getState() )
        {
        case 25:
        {
            return getOptionLabel( int0 );
        }
        case 26:
        {
            return getLabel2( int0 );
        }
        case 37:
        {
            return getOptionLabel( int0 );
        }

        default:
            return MenuController.getItemLabel( int0 );
        }
    }

    public final void runTask( int int0 )
    {
        switch ( int0 )
        {
        case 0:
        {
            runLoop();
            break;
        }
        
        case 1:
        {
            loadGame();
            break;
        }
       
        case 2:
        {
            onReady();
            break;
        }

        default:
            break;
        }
    }

    public final void run()
    {
        int int0;
        synchronized ( workerThreads )
        {
            int0 = findWorkerIndex();
            if ( int0 == -1 )
            {
                return;
            }
        }
        try
        {
            runTask( int0 );
        }
        catch ( Exception ignored )
        {
        }
        synchronized ( workerThreads )
        {
            if ( !isWorkerAlive( int0 ) )
            {
                clearWorkerSlot( int0 );
            }
        }
    }

    // True once the slot no longer holds the calling thread
    public final boolean isWorkerAlive( int int0 ) 
    {
        boolean boolean0;
        synchronized ( workerThreads )
        {
            boolean0 = workerThreads[ int0 ] != Thread.currentThread();
        }
        return boolean0; 
    }

    public final void clearWorkerSlot( int int0 ) 
    {
        synchronized ( workerThreads )
        {
            workerThreads[ int0 ] = null;
        }
    }

    public final void startWorker( int int0 )
    {
        startThread( int0, 1 );
    }

    public final void startThread( int slot, int priority )
    {
        Thread thread = new Thread( this );
        thread.setPriority( priority );
        synchronized ( workerThreads )
        {
            workerThreads[ slot ] = thread;
        }
        thread.start();
    }

    private final int findWorkerIndex()
    {
        Thread thread = Thread.currentThread();
        for ( int i = 0; i < workerThreads.length; i++ )
        {
            if ( workerThreads[ i ] == thread )
            {
                return i;
            }
        }
        return -1;
    }

    public final void startLoading()
    {
        startWorker( 1 );
    }

    public final void paintSplash()
    {
        if ( !loaded )
        {
            paintLanguageMenu( screenGraphics, 240, 320 );
            return;
        }
        drawSplash();
        if ( splashDone )
        {
            screenGraphics.setColor( 6710886 );
            screenGraphics.drawString( "", 120, 160, 65 );
        }
        notifyAll();
    }

    public final void loadGame()
    {
        try
        {
            try
            {
                Thread.sleep( 500L );
            }
            catch ( InterruptedException e1 )
            {
            }
            Main main = getSelf();
            chooseLanguage();
            loaded = true;
            int loadStart = MenuController.uptime();
            loadAssets();
            initLayout( layoutValues );
            loadStage = 1;
            setupSlots();
            main.initGame();
            initAfterLoad();
            loadRecord();
            applySettings( ( int[] )null );
            main.finishLoading();
            // Keep the splash screen up for at least 4.5 seconds
            long remaining = 4500 - MenuController.uptime() + loadStart;
            if ( remaining >= 100L )
            {
                try
                {
                    Thread.sleep( remaining );
                }
                catch ( InterruptedException e1 )
                {
                }
            }
            synchronized ( this )
            {
                MenuController.runAction( 28 );
            }
        }
        catch ( Exception ignored )
        {
        }
    }

    public final void loadSplash()
    {
        splashImages = new Image[ 3 ];
        splashImages[ 0 ] = loadImage( "/splash.png" );
        for ( int i = 1; i < splashImages.length; i++ )
        {
            splashImages[ i ] = loadImage( "/splash.png" + ( i + 1 ) );
        }
        MenuController.init( getSelf(), screen );
    }

    public final boolean isEnabled()
    {
        return true;
    }

    public final boolean isLoaded()
    {
        return loaded;
    }

    // Shows each splash image once, for at least 1.5 seconds
    private final void drawSplash()
    {
        if ( splashIndex < splashImages.length )
        {
            int now = MenuController.uptime();
            if ( splashImages[ splashIndex ] != null )
            {
                clearScreen();
                screenGraphics.drawImage( splashImages[ splashIndex ], 120, 160, 3 );
                splashImages[ splashIndex ] = null;
                splashShownAt = now;
            }
            else
            {
                if ( MenuController.needsClear() )
                {
                    clearScreen();
                }
                if ( now - splashShownAt > 1500 )
                {
                    splashIndex++;
                }
            }
        }
        else
        {
            splashDone = true;
            clearScreen();
        }
    }

    private final void clearScreen()
    {
        screenGraphics.setClip( 0, 0, 240, 320 );
        screenGraphics.setColor( 16777215 );
        screenGraphics.fillRect( 0, 0, 240, 320 );
    }
}
