/*
 * Runs a menu interface described entirely by DataStore tables. loadLayout builds a Widget tree
 * for one screen, onDraw lays it out and paints it, and onRender turns consumed keys into focus
 * moves, scrolling, widget actions and soft key actions. Every action is an int whose low ten bits
 * pick a command and whose higher bits carry its argument; handleAction runs the ones it knows and
 * passes the rest to the superclass. An eight-int settings record, loaded in the first onResume
 * and saved by action 22 and destroy, holds preferences that applyRecordValues mirrors onto item
 * states through an event table. showScreen and goBack keep a return screen and a remembered focus
 * index per screen, and subclasses decide where widgets and the soft key bar go.
 */
package unnamed;

public abstract class ViewBase
  extends GameScreen
{
  /**
   * Table whose fields hold the screen (0), widget (1), soft key (2), style (3) and template (4)
   * tables, plus the two values given to Widget.configure (6 and 7).
   */
  public int dataHandle;
  public String[] titles;
  /**
   * Per screen, the screen goBack loads; -1 until showScreen or setReturnScreen records one.
   */
  public byte[] returnScreens;
  /**
   * Per screen, the focus index loadLayout restores when that screen has flag 1; -1 means none.
   */
  private byte[] savedFocus;
  /**
   * Set by action 9 and kept true while DataStore.step returns true; condition 5 passes only while
   * it is false.
   */
  private boolean busy;
  public int eventHandle;
  public int previousIndex;
  /**
   * -1 until the first loadLayout; onDraw and onRender do nothing until then.
   */
  public int selectedIndex;
  public Widget root;
  private Widget focused;
  /**
   * Rows in the soft key table for the current screen, -1 when the screen defines none.
   */
  private int leftSoftKey;
  private int rightSoftKey;
  private Widget leftSoftKeyWidget;
  private Widget rightSoftKeyWidget;
  public int soundId;
  public Rect viewport;
  public Rect layoutRect;
  public int recordId;
  /**
   * Eight saved ints: index 4 is the sound switch, index 6 the remembered choice, and index 7 the
   * action run by command 14.
   */
  public int[] settings;
  /**
   * Set at the end of the first onResume; before then setLastValue leaves settings alone and
   * refresh skips applyRecordValues.
   */
  private boolean initialized;
  public int lastValue;
  private boolean dirty;
  /**
   * True while loadLayout builds the tree, so action 23 does not lay out a partial tree.
   */
  private boolean rebuilding;

  public ViewBase()
  {
    this.dataHandle = -1;
    this.eventHandle = -1;
    this.previousIndex = -1;
    this.selectedIndex = -1;
    this.leftSoftKey = -1;
    this.rightSoftKey = -1;
    this.lastValue = -1;
    this.viewport = new Rect();
    this.layoutRect = new Rect();
  }

  public void onStart()
  {
    DataStore.open(0);
    this.titles = new String[2];
    // A missing property reaches String.valueOf as null and becomes the text "null"; the name is
    // upper-cased after this.
    this.titles[0] = String.valueOf(this.readAppProperty("MIDlet-Name"));
    this.titles[1] = String.valueOf(this.readAppProperty("MIDlet-Version"));
    this.titles[0] = this.titles[0].toUpperCase();
    Engine.prepare(149);
  }

  public void onResume()
  {
    super.onResume();
    // Only the first resume loads settings and the choice; later resumes just run the superclass
    // step.
    if (this.initialized)
    {
      return;
    }
    this.onLoad();
    this.settings = DataStore.readInts(this.recordId);
    // Settings are reset when no record exists or DataStore mode is 1, where an existing array is
    // kept with only index 6 reset; a record of the wrong length is deleted, rebuilt and marked
    // modified so it will be saved.
    if (this.settings == null || DataStore.getMode() == 1)
    {
      this.ensureSettings(true);
    }
    else if (this.settings.length != 8)
    {
      DataStore.deleteRecord(this.recordId);
      this.settings = null;
      this.ensureSettings(true);
      DataStore.markModified(this.recordId);
    }
    this.lastValue = this.settings[6];
    final ListSearcher listSearcher = new ListSearcher();
    int choice = listSearcher.find(this.midlet, Engine.getChoices(), this.lastValue, true);
    // map a negative search result back to a valid index
    if (choice < 0)
    {
      // For example, a search result of -3 gives index 2.
      choice = -(choice + 1);
    }
    // Because initialized is still false, this stores the choice without touching settings, and
    // refresh only triggers a layout.
    this.setLastValue(choice);
    Engine.applyChoice(choice);
    this.refresh();
    this.setSoundEnabled(this.settings[4] != 0);
    this.initialized = true;
  }

  public void onResize(final int width, final int height)
  {
    // The layout rectangle is reset to the full view each time, and the tree is restyled and laid
    // out only when a screen exists.
    this.viewport.set(0, 0, width, height);
    this.layoutRect.copyFrom(this.viewport);
    if (this.root != null)
    {
      this.applyStyle(this.root);
      this.root.layout(this.layoutRect, this);
    }
  }

  public void refresh()
  {
    if (this.initialized)
    {
      this.applyRecordValues();
    }
    this.handleAction(23);
  }

  public final void markDirty(final int value)
  {
    this.dataHandle = 208;
  }

  public void onDraw(final Renderer renderer)
  {
    if (this.selectedIndex < 0)
    {
      return;
    }
    this.dirty |= true;
    if (!this.dirty)
    {
      return;
    }
    this.dirty = false;
    // The tree is laid out again when update reports a change; the focused widget is scrolled into
    // view in the widget found by find(64) and drawn by drawWidget before the background and the
    // tree, so the tree paints over it.
    renderer.pushOrigin();
    if (this.root != null)
    {
      if (this.root.update(this))
      {
        this.root.layout(this.layoutRect, this);
      }
      if (this.focused != null)
      {
        final Widget scroller = this.root.find(64);
        if (scroller != null)
        {
          scroller.ensureVisible(this.focused);
        }
        this.drawWidget(renderer, this.focused);
      }
      this.paintBackground(renderer, this.root, this.selectedIndex);
      this.root.draw(renderer);
    }
    renderer.popOrigin();
  }

  protected void drawWidget(final Renderer renderer, final Widget widget)
  {
    // Fills the widget's bounds with one solid colour; subclasses may override it.
    final Rect bounds = widget.getBounds();
    renderer.setColor(-65536);
    renderer.fillRect(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
  }

  protected void paintBackground(final Renderer renderer, final Widget widget, final int screen)
  {
  }

  public void onRender()
  {
    if (this.selectedIndex < 0)
    {
      return;
    }
    this.moveFocus();
  }

  public void onWidgetAdded(final Widget widget)
  {
  }

  public void unfocus(final Widget widget)
  {
    this.handleAction(widget.getBlurAction());
  }

  public void setFocus(final Widget focused)
  {
    // Disabled widgets and the widget already focused are ignored; the old widget's blur action
    // runs before the new one's focus action, and dirty asks onDraw to repaint.
    if (focused.isEnabled() && focused != this.focused)
    {
      if (this.focused != null)
      {
        this.unfocus(this.focused);
      }
      this.handleAction(focused.getFocusAction());
      this.focused = focused;
      this.dirty = true;
    }
  }

  private void activate(final Widget widget)
  {
    if (widget != null && widget.isEnabled())
    {
      this.handleAction(widget.getSelectAction());
    }
  }

  public void moveFocus()
  {
    if (this.root == null)
    {
      return;
    }
    // Without a widget found by find(64), only fire is handled, activating the focused widget.
    final Widget scroller = this.root.find(64);
    if (scroller == null)
    {
      if (this.focused != null && this.consumeFire())
      {
        this.activate(this.focused);
      }
    }
    else
    {
      // On screens with flag 2 the focus follows the scroller's current selection.
      if (this.hasFlag(this.selectedIndex, 2))
      {
        final Widget selected = scroller.getSelected();
        if (selected != null && selected != this.focused)
        {
          if (this.focused != null)
          {
            this.unfocus(this.focused);
          }
          this.setFocus(selected);
        }
      }
      // With no widget found by find(8) inside the scroller, up and down scroll it; otherwise they
      // move focus to the previous or next widget in the focused widget's group. Left and right
      // are checked first, so a pending left or right key stops fire from being consumed in that
      // pass.
      if (scroller.find(8) == null)
      {
        if (this.consumeUp())
        {
          scroller.scrollUp();
        }
        else if (this.consumeDown())
        {
          scroller.scrollDown();
        }
        else if (!this.consumeLeft() && !this.consumeRight() && this.consumeFire())
        {
          this.activate(this.focused);
        }
      }
      else if (this.focused != null)
      {
        if (this.consumeUp())
        {
          final Widget group = this.root.findGroup(this.focused.getGroup());
          final Widget target = group.findPrevious(this.focused, 40, true);
          if (target != null)
          {
            this.setFocus(target);
          }
        }
        else if (this.consumeDown())
        {
          final Widget group = this.root.findGroup(this.focused.getGroup());
          final Widget target = group.findNext(this.focused, 40, true);
          if (target != null)
          {
            this.setFocus(target);
          }
        }
        else if (!this.consumeLeft() && !this.consumeRight() && this.consumeFire())
        {
          this.activate(this.focused);
        }
      }
      // Repainting continues on every render while the scroller scrolls or animates.
      if (scroller.isScrolling() || scroller.isAnimating())
      {
        this.dirty = true;
      }
    }
    this.applyActions();
  }

  public void applyActions()
  {
    // The left soft key is tried first and the right one only when the left mask was not pending;
    // each runs its row's column 3 action only if the column 4 condition passes.
    final int softKeys = DataStore.getField(this.dataHandle, 2);
    if (this.consumePending(131072))
    {
      if (this.leftSoftKey >= 0 && this.checkCondition(DataStore.getCell(softKeys, this.leftSoftKey, 4)))
      {
        this.handleAction(DataStore.getCell(softKeys, this.leftSoftKey, 3));
      }
    }
    else if (this.consumePending(1310720) && this.rightSoftKey >= 0 && this.checkCondition(DataStore.getCell(softKeys, this.rightSoftKey, 4)))
    {
      this.handleAction(DataStore.getCell(softKeys, this.rightSoftKey, 3));
    }
    this.takePendingKeys();
  }

  public boolean checkCondition(final int action)
  {
    // Condition 5 needs no DataStore stepping in progress and a ready store; condition 6 holds
    // while no choice is remembered.
    switch (action & 0x3FF)
    {
      default: {
        return super.checkCondition(action);
      }
      case 5: {
        return !this.busy && DataStore.isReady();
      }
      case 6: {
        return this.lastValue < 0;
      }
    }
  }

  public void handleAction(final int action)
  {
    // For example, action 5132 is 5 << 10 | 12, so command 12 runs with argument 5.
    final int argument = action >> 10;
    switch (action & 0x3FF)
    {
      default: {
        super.handleAction(action);
        break;
      }
      case 1: {
        // Argument 0 schedules 2500, argument 1 schedules 6000, and any other argument schedules
        // 0.
        int duration = 0;
        switch (argument)
        {
          case 0: {
            duration = 2500;
            break;
          }
          case 1: {
            duration = 6000;
            break;
          }
        }
        this.schedule(argument, duration);
        break;
      }
      case 9: {
        // The first call only marks work as busy; later calls, unless the screen has flag 4, step
        // DataStore up to 250 times and stop once step returns false.
        if (!this.busy)
        {
          this.busy = true;
        }
        else if (!this.hasFlag(this.selectedIndex, 4))
        {
          for (int i = 250; i > 0; --i)
          {
            this.busy = DataStore.step();
            if (!this.busy)
            {
              break;
            }
          }
        }
        break;
      }
      case 10: {
        this.activate(this.focused);
        break;
      }
      case 11: {
        this.stop();
        break;
      }
      case 12: {
        // Argument 5 reuses the remembered choice, with a negative one treated as 0, so a
        // lastValue of -1 posts 0.
        final int choice = (argument == 5) ? Math.max(0, this.lastValue) : argument;
        this.setLastValue(choice);
        Engine.post(0, choice, this.soundId);
        break;
      }
      case 13: {
        this.setSoundEnabled(argument != 0);
        break;
      }
      case 14: {
        this.dispatchAction(this.settings[7]);
        break;
      }
      case 15: {
        // The value is stored in setting 4 before the sound switch and item states follow it.
        this.setRecordValue(4, argument);
        this.setSoundEnabled(argument != 0);
        this.applyRecordValues();
        break;
      }
      case 16: {
        Engine.applyChoice(this.lastValue);
        this.refresh();
        break;
      }
      case 17: {
        this.loadLayout(argument);
        break;
      }
      case 18: {
        this.showScreen(argument);
        break;
      }
      case 19: {
        this.goBack();
        break;
      }
      case 20: {
        DataStore.request(argument);
        break;
      }
      case 21: {
        DataStore.release(argument);
        break;
      }
      case 22: {
        this.saveInts(this.recordId, this.settings);
        break;
      }
      case 23: {
        // Skipped while loadLayout is building the tree or when no screen exists.
        if (!this.rebuilding && this.root != null)
        {
          this.root.layout(this.layoutRect, this);
          this.dirty = true;
        }
        break;
      }
      case 24: {
        // The argument is the setting index; the values 1 and 0 and no follow action apply when
        // there is no event table or no row whose column 0 matches.
        final int current = this.settings[argument];
        int secondValue = 0;
        int firstValue = 1;
        int followAction = 0;
        if (this.eventHandle >= 0)
        {
          final int row = DataStore.findRow(this.eventHandle, 0, argument);
          if (row >= 0)
          {
            firstValue = DataStore.getCell(this.eventHandle, row, 5);
            secondValue = DataStore.getCell(this.eventHandle, row, 6);
            followAction = DataStore.getCell(this.eventHandle, row, 7);
          }
        }
        // toggle the setting between its two configured values
        final int newValue = (current == secondValue) ? firstValue : secondValue;
        // With those defaults 0 becomes 1, 1 becomes 0 and 7 becomes 0; with a row giving 3 and 5,
        // a 5 becomes 3 and anything else becomes 5.
        this.setRecordValue(argument, newValue);
        if (current != newValue)
        {
          // The follow action gets the new value as its argument, so a new value of 1 with action
          // 13 runs 1037 and turns sound on.
          this.handleAction(newValue << 10 | followAction);
        }
        this.applyRecordValues();
        this.dirty = true;
        break;
      }
    }
  }

  public final void setSavedFocus(final int screen, final int value)
  {
    // The value is cast to a byte, so 200 would be stored as -56, which loadLayout treats as no
    // saved focus.
    this.savedFocus[screen] = (byte)value;
  }

  public void saveFocus()
  {
    // Only a focused widget that reports itself restorable has its index recorded for the current
    // screen.
    if (this.focused != null && this.focused.isRestorable())
    {
      this.savedFocus[this.selectedIndex] = (byte)this.focused.getIndex();
    }
  }

  public final void showScreen(final int selectedIndex)
  {
    // Reshowing the current screen does nothing, so a screen never becomes its own return screen.
    if (selectedIndex == this.selectedIndex)
    {
      return;
    }
    this.returnScreens[selectedIndex] = (byte)this.selectedIndex;
    this.saveFocus();
    this.loadLayout(selectedIndex);
  }

  public final void resetScreens()
  {
    DataStore.fill(this.returnScreens, (byte)(-1));
    DataStore.fill(this.savedFocus, (byte)(-1));
  }

  public final boolean hasFlag(final int screen, final int mask)
  {
    // Flags come from column 6 of the screen's row in the screen table.
    final int screenFlags = DataStore.getCell(DataStore.getField(this.dataHandle, 0), screen, 6);
    return (screenFlags & mask) != 0x0;
  }

  public final void goBack()
  {
    // Screens with flag 1 remember focus on leaving; others forget it, so they reopen on the
    // default focus.
    if (this.hasFlag(this.selectedIndex, 1))
    {
      this.saveFocus();
    }
    else
    {
      this.savedFocus[this.selectedIndex] = -1;
    }
    this.loadLayout(this.returnScreens[this.selectedIndex]);
  }

  public final int getSelectedIndex()
  {
    return this.selectedIndex;
  }

  public final int getPreviousIndex()
  {
    return this.previousIndex;
  }

  public final Widget getRoot()
  {
    return this.root;
  }

  public final void setReturnScreen(final int screen, final int previous)
  {
    this.returnScreens[screen] = (byte)previous;
  }

  protected void onScreenLaidOut(final int screen)
  {
  }

  public final void loadLayout(final int selectedIndex)
  {
    this.rebuilding = true;
    final int screens = DataStore.getField(this.dataHandle, 0);
    // The per-screen arrays are created on the first load only, sized by the screen table's row
    // count, and Widget.configure also runs only then.
    if (this.returnScreens == null)
    {
      Widget.configure(DataStore.getField(this.dataHandle, 6), DataStore.getField(this.dataHandle, 7));
      final int count = DataStore.getRowCount(screens);
      this.returnScreens = new byte[count];
      this.savedFocus = new byte[count];
      DataStore.fill(this.returnScreens, (byte)(-1));
      DataStore.fill(this.savedFocus, (byte)(-1));
    }
    if (this.selectedIndex >= 0)
    {
      // The column 4 action of the screen being left runs before its state is cleared; the new
      // screen's column 3 action runs after selectedIndex changes.
      this.handleAction(DataStore.getCell(screens, this.selectedIndex, 4));
    }
    this.root = null;
    this.focused = null;
    this.leftSoftKeyWidget = null;
    this.rightSoftKeyWidget = null;
    this.leftSoftKey = -1;
    this.rightSoftKey = -1;
    this.previousIndex = this.selectedIndex;
    this.selectedIndex = selectedIndex;
    final int styles = DataStore.getField(this.dataHandle, 3);
    final int templates = DataStore.getField(this.dataHandle, 4);
    this.handleAction(DataStore.getCell(screens, selectedIndex, 3));
    final int layoutId = DataStore.getCell(screens, selectedIndex, 0);
    this.root = new Widget();
    this.root.init(styles, templates, layoutId);
    int nextIndex = 0;
    final Widget root = this.root;
    final int widgets = DataStore.getField(this.dataHandle, 1);
    final int widgetCount = DataStore.getRowCount(widgets);
    // Widgets whose column 8 equals the screen index are built in table order, and only focusable
    // ones get consecutive indexes, which is what savedFocus stores.
    for (int i = 0; i < widgetCount; ++i)
    {
      if (DataStore.getCell(widgets, i, 8) == selectedIndex)
      {
        final Widget child = new Widget();
        child.init(styles, templates, DataStore.getCell(widgets, i, 0));
        child.setAction(DataStore.getCell(widgets, i, 5));
        child.setFocusAction(DataStore.getCell(widgets, i, 3));
        child.setBlurAction(DataStore.getCell(widgets, i, 4));
        child.setFlags(DataStore.getCell(widgets, i, 6));
        child.setCondition(DataStore.getCell(widgets, i, 7));
        final int image = DataStore.getCell(widgets, i, 2);
        final int text = DataStore.getCell(widgets, i, 1);
        // An image is set only when non-negative and text only when it is not -1.
        if (image >= 0)
        {
          child.setImage(image);
        }
        if (text != -1)
        {
          child.setText(text);
        }
        nextIndex = this.attachWidget(root, child, nextIndex);
      }
    }
    // A non-negative column 5 value reaches onListCreated, which runs after onScreenCreated.
    final int updateValue = DataStore.getCell(screens, selectedIndex, 5);
    this.onScreenCreated(root, selectedIndex);
    if (updateValue >= 0)
    {
      this.onListCreated(root, updateValue);
    }
    root.update(this);
    this.leftSoftKey = DataStore.getCell(screens, selectedIndex, 1);
    this.rightSoftKey = DataStore.getCell(screens, selectedIndex, 2);
    // Columns 1 and 2 give the soft key rows; createWidget returns null for -1, and position 0 or
    // 1 picks the style through softKeyStyle.
    this.leftSoftKeyWidget = this.createWidget(styles, this.leftSoftKey, 0);
    this.rightSoftKeyWidget = this.createWidget(styles, this.rightSoftKey, 1);
    final Widget bar = this.findSoftKeyBar(root);
    if (bar != null)
    {
      bar.add(this.leftSoftKeyWidget);
      bar.add(this.rightSoftKeyWidget);
    }
    this.applyStyle(this.root);
    Widget initialFocus = null;
    // A saved focus index is used only on flag 1 screens and only if that widget is still enabled
    // and focusable; otherwise the first match of find(40) is focused.
    if (this.hasFlag(this.selectedIndex, 1))
    {
      final byte savedIndex = this.savedFocus[this.selectedIndex];
      if (savedIndex >= 0)
      {
        initialFocus = this.root.findByIndex(savedIndex);
      }
    }
    if (initialFocus == null || !initialFocus.isEnabled() || !initialFocus.isFocusable())
    {
      initialFocus = this.root.find(40);
    }
    if (initialFocus != null)
    {
      this.setFocus(initialFocus);
    }
    this.root.layout(this.layoutRect, this);
    this.rebuilding = false;
    this.onScreenLaidOut(selectedIndex);
    this.takePendingKeys();
    // A key still held when the screen changes clears every key state; each branch marks the view
    // for repainting.
    if (super.heldKeys != 0x0)
    {
      this.dirty = true;
      super.pendingKeys = 0;
      super.pressedKeys = 0;
      super.heldKeys = 0;
      this.prevKeys = 0;
    }
    else if (this.takePendingKeys() != 0)
    {
      this.dirty = true;
    }
    else
    {
      this.dirty = true;
    }
  }

  public final int attachWidget(final Widget parent, final Widget child, int nextIndex)
  {
    // Returns the next free focus index: called with 3, a focusable child gets index 3 and 4 is
    // returned, while a non-focusable child leaves it at 3.
    if (child.isFocusable())
    {
      child.setIndex(nextIndex++);
    }
    this.findContainer(parent, child).add(child);
    child.update(this);
    this.onWidgetAdded(child);
    return nextIndex;
  }

  protected void onScreenCreated(final Widget widget, final int screen)
  {
  }

  protected void onListCreated(final Widget widget, final int value)
  {
  }

  private Widget createWidget(final int styles, final int row, final int position)
  {
    if (row < 0)
    {
      return null;
    }
    final int softKeys = DataStore.getField(this.dataHandle, 2);
    final Widget widget = new Widget();
    widget.setup(styles, this.softKeyStyle(position));
    widget.setIcon(DataStore.getCell(softKeys, row, 2));
    widget.setLabel(DataStore.getCell(softKeys, row, 1));
    widget.setAction(DataStore.getCell(softKeys, row, 3));
    widget.setCondition(DataStore.getCell(softKeys, row, 4));
    return widget;
  }

  private void applyStyle(final Widget widget)
  {
    if (this.leftSoftKeyWidget != null)
    {
      this.leftSoftKeyWidget.setAnchor(softKeyAnchor(0));
      this.leftSoftKeyWidget.setAlignment(softKeyAnchor(0));
    }
    if (this.rightSoftKeyWidget != null)
    {
      this.rightSoftKeyWidget.setAnchor(softKeyAnchor(1));
      this.rightSoftKeyWidget.setAlignment(softKeyAnchor(1));
    }
    final Widget bar = this.findSoftKeyBar(widget);
    if (bar != null)
    {
      // the bar uses the bits shared by both soft key positions
      final int anchor = softKeyAnchor(0) & softKeyAnchor(1);
      // With the anchors returned by softKeyAnchor, 36 & 40 is 32, which meets mask 0x30, so the
      // bar gets padding 5.
      if ((anchor & 0x30) != 0x0)
      {
        bar.setPadding(5);
      }
      else if ((anchor & 0xC) != 0x0)
      {
        bar.setPadding(10);
      }
      bar.setAnchor(anchor);
      bar.setAlignment(anchor);
    }
  }

  private static int softKeyAnchor(final int side)
  {
    // Side 1 gets 40 and every other side 36; applyStyle uses these for both anchor and alignment.
    if (side == 1)
    {
      return 40;
    }
    return 36;
  }

  public void ensureSettings(final boolean reset)
  {
    // Eight zeroed ints are allocated only when absent; a reset stores -1 at index 6, which
    // satisfies condition 6.
    if (this.settings == null)
    {
      this.settings = new int[8];
    }
    if (reset)
    {
      this.settings[6] = -1;
    }
  }

  public final int getSetting(final int index)
  {
    return this.settings[index];
  }

  public final void setRecordValue(final int index, final int value)
  {
    // The record is marked modified only when the value really changes.
    if (this.settings[index] != value)
    {
      DataStore.markModified(this.recordId);
      this.settings[index] = value;
    }
  }

  public final void applyRecordValues()
  {
    // Does nothing without a loaded event table. Each row maps the setting named in column 0 onto
    // the item in column 1: the column 5 value selects the column 3 state, the column 6 value
    // selects the column 4 state, and any other value or a negative item leaves it unchanged.
    if (this.eventHandle < 0 || !DataStore.isLoaded(this.eventHandle))
    {
      return;
    }
    for (int count = DataStore.getRowCount(this.eventHandle), i = 0; i < count; ++i)
    {
      final int settingIndex = DataStore.getCell(this.eventHandle, i, 0);
      final int firstValue = DataStore.getCell(this.eventHandle, i, 5);
      final int secondValue = DataStore.getCell(this.eventHandle, i, 6);
      final int target = DataStore.getCell(this.eventHandle, i, 1);
      final int firstState = DataStore.getCell(this.eventHandle, i, 3);
      final int secondState = DataStore.getCell(this.eventHandle, i, 4);
      final int value = this.settings[settingIndex];
      if (target >= 0)
      {
        if (value == firstValue)
        {
          Engine.setItemState(target, firstState);
        }
        else if (value == secondValue)
        {
          Engine.setItemState(target, secondState);
        }
      }
    }
  }

  protected void onLoad()
  {
  }

  protected abstract Widget findSoftKeyBar(final Widget root);

  protected abstract Widget findContainer(final Widget parent, final Widget child);

  protected abstract int softKeyStyle(final int position);

  public final int getLastValue()
  {
    return this.lastValue;
  }

  private void setLastValue(final int lastValue)
  {
    // Before the first onResume completes only the field changes; afterwards setting 6 follows it.
    this.lastValue = lastValue;
    if (this.initialized)
    {
      this.setRecordValue(6, lastValue);
    }
  }

  private String readAppProperty(final String key)
  {
    // The value is trimmed, and a missing property is returned as null.
    final String appProperty = this.midlet.getAppProperty(key);
    if (appProperty != null)
    {
      return appProperty.trim();
    }
    return appProperty;
  }

  public final void saveBytes(final int record, final byte[] data)
  {
    // Each write is followed by a flush of the same record.
    DataStore.putBytes(record, data);
    DataStore.flush(record);
  }

  private void saveInts(final int record, final int[] data)
  {
    DataStore.putInts(record, data);
    DataStore.flush(record);
  }

  public void destroy()
  {
    if (this.settings != null)
    {
      // Settings are written and flushed before the superclass tears down.
      this.saveInts(this.recordId, this.settings);
    }
    super.destroy();
  }
}
