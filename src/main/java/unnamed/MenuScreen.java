/*
 * Runs a table-driven menu: each menu item is a row in the data tables under dataId, and loadMenu
 * builds a widget tree for it from templates, trees and per-item widget rows, adds prev/next
 * navigation widgets and lays everything out. Widgets carry packed action codes that focus, blur,
 * click and key navigation route through performAction, which can in turn load other items. update
 * handles keys and deferred loads, handlePointer handles touch, and paint draws the current root
 * while a slide between the previous and current root advances in 1024ths. An options int array is
 * loaded in initialize and persisted through DataStore record 0.
 */
package unnamed;

/**
 * Subclasses supply the style mapping for navigation widgets, the parent chosen for each item
 * widget and the lookup of a root's view widget; onInit, paintItem, onWidgetCreated and
 * onItemChanged are optional hooks.
 */
public abstract class MenuScreen extends BaseScreen

{

    /**
     * Given side 0 (prev) or 1 (next), returns the value createWidget passes with the templates
     * table to loadAttributes.
     */
    protected  abstract int mapStyle( int style );
    
    /**
     * Returns the widget under root that loadMenu adds the new item widget to as a child.
     */
    protected abstract Widget attachWidget( Widget root, Widget widget );
    
    /**
     * Returns the view widget of a root, or null; it hosts the prev/next widgets, takes their
     * anchors and is hidden on the outgoing root during a transition.
     */
    protected abstract Widget findViewOf( Widget widget );
    
    public String[] appInfo;
    
    /**
     * loadMenu sets mode 1 and speed 10; paint uses the speed as a divisor clamped to at least 1.
     */
    private int transitionMode, transitionSpeed;
    
    /**
     * Progress runs from 0 to 1024, where 1024 means finished; the direction is the transition
     * argument of loadMenu, 0 meaning none, with selectItem passing 1 and resetItem -1.
     */
    private int transitionProgress, transitionDirection;
    
    /**
     * Press position, used to measure vertical drag distance; reset to 0,0 on release.
     */
    private Point pointer = new Point();
    
    /**
     * Per item id, the item it was opened from, or -1; read by resetItem and allocated on the
     * first loadMenu.
     */
    public byte[] selectionMemory;
    
    /**
     * Per item id, the tag of the focused selectable widget saved when leaving it, or -1.
     */
    private byte[] itemState;
    
    /**
     * Set by action 9 and then holds the last DataStore.process result; while set, action 5 is
     * disabled.
     */
    private boolean repeating;
    
    /**
     * DataStore.getTableRef(dataId, n) yields table 0 items, 1 item widgets, 2 navigation rows, 3
     * templates, 4 trees, and 6 and 7 the arrow glyphs.
     */
    private int dataId  = -1;
    
    /**
     * Table of boolean visual options used by applyVisualOptions and action 24; a negative id
     * disables both.
     */
    public int visualOptionsId = -1;
    
    /**
     * Item shown before the current one; its table-0 column 4 action runs when its outgoing
     * transition ends.
     */
    private int previousItemId = -1;
    
    public int currentItemId = -1;
    
    public Widget rootWidget;
    
    private Widget previousRoot;
    
    public Widget focusedWidget;
    
    private Widget draggedWidget;
    
    /**
     * Rows of the navigation table reached by the prev/next keys, or -1 when the item has none.
     */
    private int prevItemId = -1, nextItemId = -1;
    
    private Widget prevWidget, nextWidget;
    
    public int defaultOption;
    
    public Bounds windowRect  = new Bounds();
    
    public Bounds screenRect  = new Bounds();
    
    /**
     * Settings record 0: index 0 is the sound switch, 2 the language, 3 the volume; other indexes
     * are addressed by option id from the visual options table.
     */
    private int[] options;
    
    private boolean initialized;
    
    /**
     * Action 6 is enabled only while this is negative.
     */
    public int languageId = -1;
    
    private boolean dirty;
    
    /**
     * Item requested for a deferred load at the end of update, with pendingArg as its transition;
     * both return to -1 after the load.
     */
    public int pendingItemId = -1;
    
    public int pendingArg = -1;
    
    /**
     * Set while loadMenu builds a root, so action 23 does not lay the root out before loadMenu
     * does.
     */
    private boolean loading;
    
    public void loadAppInfo() 
    {
        // Index 0 holds the upper-cased suite name and index 1 the version; the string
        // concatenation turns a missing property into the text "null".
        appInfo = new String[2];
        
        appInfo[ 0 ] = getAppProperty( "MIDlet-Name" ) + "";
        appInfo[ 1 ] = getAppProperty( "MIDlet-Version" ) + "";
        
        appInfo[ 0 ] = appInfo[ 0 ].toUpperCase();
    }
    
    /**
     * Runs once per instance after super.initialize: loads or rebuilds the options, resolves and
     * loads the language, applies visual options and sound, and sets initialized last, so
     * setLanguage here does not write option 2.
     */
    protected final void initialize( )
    {
        super.initialize();
        
        if ( initialized )
            return;

        onInit();

        options = DataStore.loadInts( 0 );

        // Stored options are kept only on platforms other than 1; on platform 1 initOptions reuses
        // the loaded array, so its indexes 0, 1 and 3 survive while the rest are reset.
        if ( options != null && DataStore.getPlatform() != 1 )
        {
            // stored options of an unexpected size are discarded
            if ( options.length != 14 )
            {
                DataStore.deleteRecord( 0 );
                options = null;
                initOptions( true );
                DataStore.markDirty( 0 );
            }
        }
        else
        {
            initOptions( true );
        }

        languageId = options[ 2 ];

        int language;
        // A negative result encodes a fallback index as -(index + 1); e.g. -3 becomes 2.
        if ( ( language = new LanguageResolver().resolve( midlet, Strings.getLanguageList(), languageId, true ) ) < 0 )
            language = -( language + 1 );

        setLanguage( language );

        Strings.loadLanguage( language );

        refresh();

        // Option 0 holds the sound switch, nonzero meaning on.
        setSoundEnabled( getOption( 0 ) != 0 );

        initialized = true;
    }    
    
    /**
     * The screen rect mirrors the whole window; neighbours get their anchors before the root is
     * laid out again so the view picks them up.
     */
    public void setSize( int width, int height )
    {
        windowRect.set( 0, 0, width, height );
        
        screenRect.setTo( windowRect );
        
        if ( rootWidget != null )
        {
            layoutNeighbours( rootWidget );
            rootWidget.layoutIn( screenRect, this );
        }
    }
    
    /**
     * Visual options are applied only once initialize has finished; action 23 then lays out the
     * root again unless a load is running.
     */
    public void refresh()
    {
        if ( initialized )
        {
            applyVisualOptions();
        }
        
        performAction( 23 );
    }
    
    /**
     * Switches the data set for later lookups; the per-item arrays allocated by the first loadMenu
     * keep their size.
     */
    public final void resetDataId( int id )
    {
        dataId = id;
    }
    
    /**
     * Draws only while an item is current. The previous root is painted beneath the new one, or
     * above it for mode 3 going back, and progress is stepped once per call.
     */
    public void paint( Canvas2 canvas )
    {
      if ( currentItemId >= 0 )
      {
        dirty = true;
        if ( dirty )
        {
            dirty = false;
            
            canvas.begin();
            
            if ( isTransitioning() && isSlideActive() )
            {
                paintTransition( canvas, transitionMode );
            }
            
            if ( rootWidget != null )
            {
                // The root is laid out again only when updateVisibility() reports true.
                if ( rootWidget.updateVisibility( this ) )
                    rootWidget.layoutIn( screenRect, this );
                
                Widget window;
                // The flag-64 widget is the window that update scrolls; it is asked to bring the
                // focused widget into view before drawing.
                if ( focusedWidget != null 
                        && ( window = rootWidget.findByFlags( 64 ) ) != null )
                    window.ensureVisible( focusedWidget );
                
                paintItem( canvas, rootWidget, currentItemId );
                
                rootWidget.draw( canvas );
            }
            
            if ( isTransitioning() && !isSlideActive() )
                paintTransition( canvas, transitionMode );

            // step up the transition (visuals)
            switch ( transitionMode )
            {
                case 1:
                    // Mode 1 eases out: each frame closes a share of the remaining gap, plus 1 so
                    // it always reaches 1024. With speed 10 the divisor is 2: 0 -> 513 -> 769 ->
                    // 897 and so on.
                    transitionProgress += ( 1024 - transitionProgress ) / Math.max( 1, transitionSpeed >> 2 );
                    ++transitionProgress;
                    break;

                default:
                    // Other modes advance linearly; speed 10 adds 102 per frame, so the eleventh
                    // frame passes 1024.
                    transitionProgress += 1024 / Math.max( 1, transitionSpeed );
            }

            if ( transitionProgress >= 1024 )
            {
                transitionProgress = 1024;
                transitionDirection = 0;

                // previousRoot is cleared first, so the leaving item's table-0 column 4 action
                // runs once per finished transition.
                if ( previousRoot != null )
                {
                    previousRoot = null;

                    performAction( DataStore.getCell( DataStore.getTableRef( dataId, 0 ), previousItemId, 4 ) );
                }
            }
            
            canvas.end();
        }
      }
    }
    
    /**
     * False only for mode 3 moving back (-1), in which case paint draws the previous root over the
     * new one instead of beneath it.
     */
    private boolean isSlideActive()
    {
        return !( transitionMode == 3 && transitionDirection == -1 );
    }
    
    // paints the previous root while a transition is running
    private void paintTransition( Canvas2 canvas, int transition )
    {
        // With direction 0 no old root is painted and only the buffer is switched.
        if ( transitionDirection != 0 )
        {
            dirty = true;        
            
            Widget view;

            // left/right push slide...
            if ( transition == 1 )
            {    
                // The offset is width * progress * direction / 1024; e.g. width 240, progress 512
                // and direction 1 give -120. The second translate shifts by one full width in the
                // direction of travel for the new root.
                canvas.translate( 
                        -( screenRect.getWidth() * transitionProgress * transitionDirection >> 10 ), 
                        0 );
                if ( previousRoot != null )
                {
                    if ( ( view = findViewOf( previousRoot ) ) != null )
                        view.setVisible( false );
                    
                    paintItem( canvas, previousRoot, previousItemId );
                    previousRoot.draw( canvas );
                }
                canvas.translate( screenRect.getWidth() * transitionDirection, 0 );
            }
            // ...appear...
            else if ( transition == 2 )
            {
                if ( previousRoot != null )
                {
                    // Modes 2 to 4 draw the previous root between two buffer switches.
                    canvas.switchBuffer();
                    if ( ( view = findViewOf( previousRoot ) ) != null )
                        view.setVisible( false );
                    
                    paintItem( canvas, previousRoot, previousItemId );
                    previousRoot.draw( canvas );
                    
                }
                
                canvas.switchBuffer();
            }
            // ...fade in...
            else if ( transition == 3 )
            {
                if ( previousRoot != null )
                {
                    canvas.switchBuffer();
                    if ( ( view = findViewOf( previousRoot ) ) != null )                    
                        view.setVisible( false );

                    paintItem( canvas, previousRoot, previousItemId );
                    previousRoot.draw( canvas );
                }
                
                canvas.switchBuffer();
            }
            // ...left/right slide...
            else if ( transition == 4 )
            {   
                canvas.translate( 
                        -( screenRect.getWidth() * transitionProgress * transitionDirection >> 10 ), 
                        0 );

                if ( previousRoot != null )
                {
                    canvas.switchBuffer();
                    if ( ( view = findViewOf( previousRoot ) ) != null )                    
                        view.setVisible( false );
                    
                    paintItem( canvas, previousRoot, previousItemId );
                    previousRoot.draw( canvas );
                    canvas.switchBuffer();
                    
                }
                canvas.translate( screenRect.getWidth() * transitionDirection, 0 );
            }
            // ...or paint the previous root directly.
            else if ( transition == 5 )
            {
                if ( ( view = findViewOf( previousRoot ) ) != null )                        
                    view.setVisible( false );
                paintItem( canvas, previousRoot, previousItemId );
                previousRoot.draw( canvas );
            }
        }
        else
            canvas.switchBuffer();
    }
    
    protected void paintItem( Canvas2 canvas, Widget windowWidget, int itemIndex ) {}
    
    /**
     * Handles one frame of keys for the current root, then runs any deferred loadMenu; input is
     * reset only when a root exists.
     */
    public void update()
    {
      if ( currentItemId >= 0 )
      {
            if ( rootWidget != null )
            {
                Widget window, child;

              if ( ( window = rootWidget.findByFlags( 64 ) ) != null )
              {
                    
                // Item flag 2 moves the focus to the window's dominant child, blurring the old
                // focus first.
                if ( hasItemFlag( currentItemId, 2 ) )
                {
                    if ( ( child = window.findDominantChild() ) != null 
                        && child != focusedWidget )
                    {
                      if ( focusedWidget != null )
                        deactivateWidget( focusedWidget );

                      focusWidget( child );
                    }
                }
                
                // Without a flag-8 widget inside the window, up and down scroll it; select fires
                // the focus only while neither left nor right is held.
                if ( window.findByFlags( 8 ) == null )
                {
                    if ( isUpPressed() )
                        window.scrollUp();
                    else if ( isDownPressed() )
                        window.scrollDown();
                    else if ( !isLeftPressed() && !isRightPressed() && isSelectPressed() )
                        fireAction( focusedWidget );
                }
                // modal window: move the focus among the siblings of the focused widget
                else if ( focusedWidget != null )
                {
                    Widget parent, target;
                    if ( isUpPressed() )
                    {
                        parent = rootWidget.findById( focusedWidget.getParentId() );
                        if ( ( target = parent.findPrevious( focusedWidget, 40, true ) ) != null )
                            focusWidget( target );
                    }
                    else if ( isDownPressed() )
                    {
                        parent = rootWidget.findById( focusedWidget.getParentId() );
                        if ( ( target = parent.findNext( focusedWidget, 40, true ) ) != null )
                            focusWidget( target );
                    }
                    else if ( !isLeftPressed() && !isRightPressed() && isSelectPressed() )
                        fireAction( focusedWidget );
                }
                
                if ( window.takeDirty() )
                    dirty = true;
                    
              } // END if ( window != null ) 
              else if ( focusedWidget != null && isSelectPressed() )
              {
                fireAction( focusedWidget );
              }
              
            // Key masks 262144 and 2621440 run the prev and next rows' column-3 actions, each only
            // if the row's column-4 action is enabled; the prevItemId check is nested, so with the
            // first mask pressed and no prev row the next branch is not tried.
            final int navigationId = DataStore.getTableRef( dataId, 2 );

              if ( isKeyPressed( 262144 ) )
              {
                if ( prevItemId >= 0 
                    && isActionEnabled( DataStore.getCell( navigationId, prevItemId, 4 ) ) )
                {
                  performAction( DataStore.getCell( navigationId, prevItemId, 3 ) );
                }
              }
              else if ( isKeyPressed( 2621440 ) 
                  && nextItemId >= 0
                  && isActionEnabled( DataStore.getCell( navigationId, nextItemId, 4 ) ) )
              {
                performAction( DataStore.getCell( navigationId, nextItemId, 3 ) );
              }

              resetInput();
            
            } // END if ( rootWidget != null )
        } // END if ( currentItemId >= 0 )
      
      // A load requested through pendingItemId runs here, after input handling, even when no item
      // is current.
      if ( pendingItemId >= 0 )
      {
          loadMenu( pendingItemId, pendingArg );
          pendingItemId = -1;
          pendingArg    = -1;
      }

    }    
    
    /**
     * Action 1 records the press, 2 drags and 3 releases; returns true when super or this code
     * consumes the event.
     */
    public boolean handlePointer( int action, int x, int y )
    {
      if ( super.handlePointer( action, x, y ) )
        return true;
      
      if ( rootWidget != null )
      {
        switch ( action )
        {
          case 1:            
            pointer.set( x, y );
            
            Widget widget;
            // A press on a flag-40 widget focuses it; presses on flag-48 or flag-64 widgets are
            // consumed without a focus change.
            if ( ( widget = rootWidget.findAt( x, y, 40 ) ) != null )
            {
              focusWidget( widget );
              return true;
            }
            else if ( rootWidget.findAt( x, y, 48 ) != null )
              return true;
          
            if ( rootWidget.findAt( x, y, 64 ) != null )
               return true;
            
            break;
                
          case 2:            
            if ( draggedWidget == null )
            {
              // Dragging a flag-64 widget starts only after more than 15 pixels of vertical
              // movement from the press, and only y is passed on.
              final int yDelta = y - pointer.y;
              if ( ( widget = rootWidget.findAt( x, y, 64 ) ) != null 
                 && Math.abs( yDelta ) > 15 
                  )
              {
                draggedWidget = widget;            
                draggedWidget.startDrag( 0, y );
				return true;
              }
            } // IF
            else
            {
              draggedWidget.drag( 0, y );
              dirty = true;
              return true;
            }
            
            break;
                
          case 3:          
            pointer.set( 0, 0 );
            
            if ( draggedWidget != null )
            {
              // Ending a drag clears the focus set by the press, so no click fires.
              draggedWidget.endDrag();
              draggedWidget = null;
              
              clearFocus();
              
              return true;
            }
            
            // click event on view
            else 
            {
              if ( ( widget = rootWidget.findAt( x, y, 40 ) ) != null )
              {
                // A click fires only when the release lands on the widget that the press focused.
                if ( widget == focusedWidget )
                  fireAction( widget );
                
                clearFocus();
                
                return true;
              }
              // click event on windows (modal windows)
              else if ( ( widget = rootWidget.findAt( x, y, 48 ) ) != null )
              {
                fireAction( widget );
                clearFocus();
                return true;
              }
              
              clearFocus();
            }
            
            break;
        }
      } // IF
      
      return false;
    }
    
    public final void clearFocus()
    {
      if ( focusedWidget != null )
      {
        deactivateWidget( focusedWidget );
        focusedWidget = null;
      }
    }
    
    public void deactivateWidget( Widget widget )
    {
        performAction( widget.getBlurAction() );
    }
    
    /**
     * Disabled widgets and the current focus are ignored; the old widget's blur action runs before
     * the new one's focus action.
     */
    public void focusWidget( Widget widget ) 
    {
        if ( widget.isEnabled() && widget != focusedWidget )
        {
          if ( focusedWidget != null )
          {
            deactivateWidget( focusedWidget );
          }

          performAction( widget.getFocusAction() );
            
          focusedWidget = widget;

            dirty = true;
        }
    }
    
    private void fireAction( Widget widget )
    {

        // Null or disabled widgets do nothing.
        if ( widget == null || !widget.isEnabled() ) return;
        
        final int action = widget.getClickAction();

        // Code 10 fires the focused widget's click action again, so it is reported when set on a
        // selectable widget; the action is still performed.
        if ( ( action & 1023 ) == 10 
                && widget.isSelectable() ) 
            Log.printWithLevel( "ACTION_SELECT can't be used as click action for selectable menu items!", 0 );        
        
        performAction( widget.getClickAction() );
        
    }
    
    /**
     * Uses only the low 10 bits; codes 5, 6, 8 and 9 are decided here and the rest by super.
     */
    public boolean isActionEnabled( int action )
    {
      switch ( action & 1023 )
      {
        case 5:
            if ( !repeating && DataStore.canProcess() )
            {
                return true;
            }
          return false;

        case 6:
          return languageId < 0;
            
        case 8:
            return isTransitioning();
        
        case 9:
            return !isTransitioning();

      }
      
      return super.isActionEnabled( action );
    }
    
    private boolean isTransitioning()
    {
      return transitionProgress < 1024;
    }
    
    
    /**
     * Splits an action into its code (low 10 bits) and argument (the rest, shifted down); e.g. (3
     * << 10) | 15 = 3087 is code 15 with argument 3. Unknown codes go to super.
     */
    public void performAction( int action )
    {
      int arg      = action >> 10;

      switch ( action & 1023 )
      {
        case 1:
        {
                int delay;
                switch(arg)
                {
                    case 0:
                        delay = 3000;

                        break;

                    case 1:
                        delay = 6000;

                        break;

                    default:
                        delay = 0;
                }

                // The argument indexes timerDeadlines: 3000 ms for 0, 6000 ms for 1, no delay
                // otherwise.
                timerDeadlines[ arg ] = System.currentTimeMillis() + delay;

                break;
        }
        
        case 9:
            // The first call only arms repeating; the next runs up to 15 DataStore.process steps
            // while they return true, unless item flag 4 is set or a transition is running. Once
            // processing returns false, the following call arms it again.
            if ( !repeating )
            {
                repeating = true;
                break;
            }

            if ( !hasItemFlag( currentItemId, 4 ) 
                    && transitionDirection == 0 )
            {
                int attempts = 15;
                do
                {
                    repeating = DataStore.process();
                }
                while ( --attempts > 0 && repeating );
            }

          break;
          
        case 10:
          fireAction( focusedWidget );
        
          break;
          
        case 11:
          stop();
          break;
          
        case 12:
          // Argument 7 keeps the current language, clamped to 0.
          if ( arg == 7 ) 
              arg = Math.max( 0, languageId );
          
          setLanguage( arg );

          Strings.storeLanguage( 0, arg, defaultOption );
          break;
          
        case 13:
          setSoundEnabled( arg != 0 );
          break;
          
        case 14:
          applyVolume( getOption( 3 ) );
          break;
          
        case 15:
            setOption( 0, arg );
            
          setSoundEnabled( arg != 0 );
          
          applyVisualOptions();
          
          break;
          
        case 16:
          Strings.loadLanguage( languageId );
          refresh();
          break;
          
        case 17:
          loadMenu( arg, 0 );
          break;
          
        case 18:
          selectItem( arg );
          break;
          
        case 19:
          resetItem();
          break;
          
        case 20:
            DataStore.save( arg );
          break;
        
        case 21:
            DataStore.load( arg );
          break;
          
        case 22:
          saveInts( 0, options );
          
          break;
          
        case 23:
        // Skipped during loadMenu, which lays the root out itself.
        if ( !loading )
            {
                if ( rootWidget != null )
                {
                    rootWidget.layoutIn( screenRect, this );
                    dirty = true;
                }
            }
          break;
          
        case 24:
        {
          // Toggles option arg between the off value (column 6) and the on value (column 5) of its
          // visual options row, or 0 and 1 without a row. A change runs the row's column-7 action
          // with the new value as argument: e.g. option 0, on 1, action 13 performs (1 << 10) | 13
          // = 1037, enabling sound.
          final int optionsRow = arg;
          
          final int option = getOption( optionsRow );
          int value = 0, newValue = 1, actionId = 0, row;
          
          if ( visualOptionsId >= 0 
                  && ( row = DataStore.findRow( visualOptionsId, 0, optionsRow ) ) >= 0 )
          {
              if ( DataStore.getCell( visualOptionsId, row, 2 ) != 0 )
                Log.print( "Only boolean visual options are implemented for now!" );

              newValue         = DataStore.getCell( visualOptionsId, row, 5 );
              value            = DataStore.getCell( visualOptionsId, row, 6 );
              actionId         = DataStore.getCell( visualOptionsId, row, 7 );
          }

          // A value equal to the off value switches to on; any other value switches to off.
          setOption( optionsRow, newValue = ( option == value 
                ? newValue
                : value  
            ) );
          
          if ( option != newValue )
          {
            performAction( ( newValue << 10 ) 
                | actionId  );
          }
          
          applyVisualOptions();


          dirty = true;

          break;
        }
        
        default:
          super.performAction( action );
          
      }
    }
    
    public final void setItemState( int itemId, int state )
    {
            itemState[itemId]  =    (byte)    state;
    }
  
    private void saveItemState()
    {
      // Only a non-negative tag is stored, such as the selectable index loadMenu assigned.
      if ( focusedWidget != null && focusedWidget.getTag() >= 0 )
        itemState[ currentItemId ] = ( byte ) focusedWidget.getTag();
    }
    

    /**
     * Records the current item as the parent of itemId, saves the focus state and loads with
     * direction 1; selecting the current item does nothing.
     */
    public final void selectItem( int itemId )
    {
        if ( itemId != currentItemId )
        {
            selectionMemory[itemId] = (byte)currentItemId;
            
            saveItemState();
            
            loadMenu( itemId, 1 /* right */ );
        }
    }
    
    private boolean hasItemFlag( int itemId, int flagMask )
    {
        // Tests bits of column 6 of the item's table-0 row.
        return ( DataStore.getCell( DataStore.getTableRef( dataId, 0 ), itemId, 6 ) & flagMask ) != 0;
    }
    
    /** 
     * Returns to the item from which the current one was opened.
     * */
    public final void resetItem()
    {
        // Item flag 1 keeps the focused tag; without it the state is cleared to -1 before going
        // back with direction -1.
        if ( hasItemFlag( currentItemId, 1 ) )
        {
            saveItemState();
        }
        else
            itemState[ currentItemId ] = -1;
        
        loadMenu( selectionMemory[currentItemId], -1 );
    }
    
    public final int getCurrentItemId()
    {
        return currentItemId;
    }
    
    public final Widget getRootWidget()
    {
        return rootWidget;
    }
    
    public final void setSelectionMemory( int itemId, int prevItemId )
    {
        selectionMemory[itemId] = (byte)prevItemId;
    }
    
    /** Called after a menu item has been loaded. */
    protected void onItemChanged( int itemId ) {}
    
    /**
     * Replaces the root with a tree built for itemId and resets focus, drag and neighbours;
     * transition 0 shows it at once, any other value keeps the old root for the slide.
     */
    public final void loadMenu( final int itemId, int transition )
    {
      loading = true;
        
        transitionMode     = 1;
        transitionSpeed    = 10;
        
        final int itemsId = DataStore.getTableRef( this.dataId, 0 );
        
        // The first load allocates per-item memory sized by the row count of table 0, filled with
        // -1, and sets the scroll-arrow glyphs once.
        if ( selectionMemory == null )
        {
            // The first load allocates per-item memory sized by the row count of table 0, filled
            // with -1, and sets the scroll-arrow glyphs once.
            Widget.setArrowGlyphs( DataStore.getTableRef( dataId, 6 ), DataStore.getTableRef( dataId, 7 ) );
            
            final int itemCount = DataStore.getRowCount( itemsId );
            selectionMemory = new byte[ itemCount ];
            
            itemState = new byte[ itemCount ];
            
            DataStore.fill( selectionMemory, ( byte ) -1 );
            DataStore.fill( itemState, ( byte ) -1 );
        }
        
        transitionDirection = transition;

        if ( transitionDirection == 0 )
        {
            transitionProgress = 1024;
        }
        else
        {
            // remember previous root for the transition
            this.previousRoot = rootWidget;
            transitionProgress = 0;
        }

        this.rootWidget     = null;
        this.draggedWidget  = null;
        this.focusedWidget     = null;
        this.prevWidget = null;
        this.nextWidget = null;
        this.prevItemId = -1;
        this.nextItemId = -1;
          // Taken before currentItemId changes, so paint can still reach the leaving item.
          previousItemId = currentItemId;
        this.currentItemId = itemId;
        
        int templatesId = DataStore.getTableRef( dataId, 3 ),
            treesId = DataStore.getTableRef( dataId, 4 );
        
        // The item's column-3 action runs while rootWidget is null and loading is set.
        performAction( DataStore.getCell( itemsId, itemId, 3 ) );
        
        int rootNode = DataStore.getCell( itemsId, itemId, 0 );
        
          this.rootWidget = new Widget();
          this.rootWidget.load( templatesId, treesId, rootNode );
        
        // add the widgets that belong to this item
        int itemWidgetsId = DataStore.getTableRef( dataId, 1 );
        int widgetCount = DataStore.getRowCount( itemWidgetsId );
        int selectableIndex = 0;
        
        for ( int i = 0; i < widgetCount; ++i )
        {  
            // Rows of table 1 whose column 8 equals itemId become widgets; columns 0 to 7 give
            // tree, label, image, focus, blur, click action, font and enable key.
            if ( DataStore.getCell( itemWidgetsId, i, 8 ) == itemId )
            {    
                Widget widget = new Widget();
                widget.load( templatesId, treesId, DataStore.getCell( itemWidgetsId, i, 0 ) );
                widget.setActionId( DataStore.getCell( itemWidgetsId, i, 5 ) );
                widget.setFocusActionId( DataStore.getCell( itemWidgetsId, i, 3 ) );
                widget.setBlurActionId( DataStore.getCell( itemWidgetsId, i, 4 ) );
                widget.setFont( DataStore.getCell( itemWidgetsId, i, 6 ) );
                widget.setEnabledKey( DataStore.getCell( itemWidgetsId, i, 7 ) );
                
                int image = DataStore.getCell( itemWidgetsId, i, 2 );
                int label = DataStore.getCell( itemWidgetsId, i, 1 );
                // A negative image or a label of -1 leaves the template's value.
                if ( image >= 0 )
                    widget.propagateResId( image );
                if ( label != -1 )
                    widget.propagateTextId( label );
                
                // Selectable widgets are tagged 0, 1, 2 and so on in table order.
                if ( widget.isSelectable() )
                    widget.setTag( selectableIndex++ );
                
                attachWidget( rootWidget, widget ).addChild( widget );
                widget.updateVisibility( this );
            } 

        } // ENDFOR ( subwidgets )

      DataStore.getCell( itemsId, itemId, 5 );
      
      onWidgetCreated( rootWidget, itemId );
      
      rootWidget.updateVisibility( this );

        // bind prev/next items
            prevItemId = DataStore.getCell( itemsId, itemId, 1 );
            nextItemId = DataStore.getCell( itemsId, itemId, 2 );
            
          // Item columns 1 and 2 give the prev and next navigation rows; createWidget returns null
          // for a negative one.
          prevWidget = createWidget( templatesId, prevItemId, 0 );
          nextWidget = createWidget( templatesId, nextItemId, 1 );

            Widget window;
            
          if ( ( window = findViewOf( rootWidget ) ) != null )
          {
            window.addChild( prevWidget );
            window.addChild( nextWidget );
          }
          
            layoutNeighbours( rootWidget );
            rootWidget.layoutIn( screenRect, this );
            
            // Cleared before onItemChanged so that action 23 lays out again from the hook.
            loading = false;
            
      onItemChanged( currentItemId );
          
      resetInput();

      invalidate();

          dirty = true;

    }
    
    protected void onWidgetCreated( Widget root, int itemId ) {}
    
    /** 
     * Creates a prev/next navigation widget, or null for a negative row.
     * */
    private Widget createWidget( int templatesId, int dataRow, int side )
    {
      if ( dataRow >= 0 )
      {
        int navigationId = DataStore.getTableRef( dataId, 2 );

        Widget widget = new Widget();

        // Side 0 is prev and 1 next; navigation columns 1 to 4 give label, image, action and
        // enable key.
        widget.loadAttributes( templatesId, mapStyle( side ) );

        widget.propagateResId( DataStore.getCell( navigationId, dataRow, 2 ) );        
        widget.propagateTextId( DataStore.getCell( navigationId, dataRow, 1 ) );

        widget.setActionId( DataStore.getCell( navigationId, dataRow, 3 ) );
        widget.setEnabledKey( DataStore.getCell( navigationId, dataRow, 4 ) );
        
        return widget;
      } 

      return null;
    }
          

    /**
     * Prev is anchored with flag 36 and next with 40. The view gets 36 & 40 = 32 when both or
     * neither exist, otherwise the flags of the one present, e.g. 36 for prev alone.
     */
    private void layoutNeighbours( Widget root )
    {

      if ( prevWidget != null )
      {
        prevWidget.setAnchorFlags( getSideFlag( 0 ) );
        prevWidget.setGravity( getSideFlag( 0 ) );
      }
      if ( nextWidget != null )
      {
        nextWidget.setAnchorFlags( getSideFlag( 1 ) );
        nextWidget.setGravity( getSideFlag( 1 ) );
      }
      
      Widget window;
      if ( ( window = findViewOf( root ) ) != null )
      {
        int anchor = getSideFlag( 0 ) & getSideFlag( 1 );
        
        if ( nextWidget == null && prevWidget != null )
        {
          anchor = prevWidget.getAnchorFlags();
        }
        if ( prevWidget == null && nextWidget != null )
        {
          anchor = nextWidget.getAnchorFlags();
        }
        
        window.setAnchorFlags( anchor );
        window.setGravity( anchor );
      }      
    }

    private static int getSideFlag( final int side )
    {
      return side == 1 
              ? 40 
              : 36;
    }
    
    /**
     * Allocates 14 zeros only when no array exists; then sets index 2 to -1 and 4 to 13 to 0,
     * leaving 0, 1 and 3 as they were.
     */
    private void initOptions( boolean reset )
    {
        if ( options == null )
            options = new int[ 14 ];    
        
        options[ 2 ] = -1;
        
          for ( int i = 4; i < 14; ++i )
              options[ i ] = 0;
    }
    
    public final int getOption( int keyId )
    {
        // Reading key 2 only logs a warning and still returns the value.
        if ( keyId == 2 )
            Log.print( "WARNING: language option accessed directly! Use get/setLanguage instead!" );
        
      return options[ keyId ];
    }
    
    public final void setOption( int keyId, int value )
    {
        // Record 0 is marked dirty only when the value changes.
        if ( options[ keyId ] != value )
        {
            DataStore.markDirty( 0 );
            
            options[ keyId ]  = value;
        }
    }
    
    /**
     * For each row, aliases the base text (column 1) to the on text (column 3) or off text (column
     * 4) when option column 0 equals the on value (5) or off value (6). Does nothing until the
     * table is loaded.
     */
    public final void applyVisualOptions()
    {
      if ( visualOptionsId >= 0 && DataStore.isLoaded( visualOptionsId ) )
      {
        final int limit = DataStore.getRowCount( visualOptionsId );
        
        for ( int i = 0; i < limit; ++i )
        {
          if ( DataStore.getCell( visualOptionsId, i, 2 ) != 0 )
            Log.print( "Only boolean visual options are implemented for now!" );
          
            int optionId    = DataStore.getCell( visualOptionsId, i, 0 );
            int onValue     = DataStore.getCell( visualOptionsId, i, 5 );
            int offValue    = DataStore.getCell( visualOptionsId, i, 6 );
            int baseTextId  = DataStore.getCell( visualOptionsId, i, 1 );
            int onTextId    = DataStore.getCell( visualOptionsId, i, 3 );
            int offTextId   = DataStore.getCell( visualOptionsId, i, 4 );
            int option      = getOption( optionId );

          // Base text -1 is logged, any negative base text skips the row, and a value matching
          // neither is logged.
          if ( baseTextId == -1 )
            Log.print( "E> No base text ID for visual option!" );

          if ( baseTextId >= 0 )
          {
            if ( option == onValue )
            {
              Strings.setAlias( baseTextId, onTextId );
            }
            else if ( option == offValue )
            {
              Strings.setAlias( baseTextId, offTextId );
            }
            else
              Log.print( "Illegal value for option: " + Strings.get( baseTextId ) );
          }  
        } 
      }
    }
    
    /** 
     * Called once by initialize() before the options are loaded.
     */
    protected void onInit() {}
    
    /**
     * Option 2 is written only after initialize, so the startup resolution does not mark the
     * options record dirty.
     */
    private void setLanguage( int index )
    {
        languageId     = index;
        
        if ( initialized )
            setOption( 2, index );
    }

  public final String getAppProperty( String key )
  {
      String result = midlet.getAppProperty( key );
      
      // Surrounding whitespace is trimmed; null is returned as is.
      return result != null ? result.trim() : result;
  }
  
  public final void saveBytes( final int keyId, final byte[] data )
  {
      // Each write is flushed at once.
      DataStore.writeBytes( keyId, data );     
      DataStore.flushRecord( keyId );
  }
  
  
  private void saveInts( final int keyId, final int[] data )
  {
      DataStore.writeInts( keyId, data );     
      DataStore.flushRecord( keyId );
  }
  

  protected final void saveOptions()
  {
    // Options are written before super.saveOptions runs, and only once they exist.
    if ( options != null ) 
        saveInts( 0, options );      
    
      super.saveOptions();
    
  }
  
  public void pause() 
  {
      super.pause();
  }

  public final void resume() 
  {
    super.resume();
  }
  
}
