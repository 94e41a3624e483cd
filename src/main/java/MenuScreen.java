/*
 * Builds list screens from the "/m" resource, moves the selection and scroll through their rows,
 * and turns keys into commands. create parses list records up to the requested one and keeps only
 * that one. It restores the list's saved selection from the static per-list arrays, then passes
 * the screen to the listener. handleKey steps the selection or scroll 20 px at a time; a chosen
 * action either opens another list at once (action 1) or is queued to WorkerThread, and keys are
 * ignored until that queued command is processed. paint draws the title, the scroll arrows and the
 * visible rows, each row over a black shadow.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A vertical list of ListItem rows under a title bar, with two soft-key slots. Selection and scroll
 * are saved per list index.
 */
public final class MenuScreen extends Menu 
{

	public static final void setListener(GameFlow listener) 
	{
		MenuScreen.listener = listener;
	}

	/**
	 * Sets soft-key slot 0 (left) or 1 (right): its label and the action it sends, as create does
	 * for the stored soft keys. Action 0 sends the selected row's action instead.
	 */
	public final void addOption(final int slot, final String label, final int action, final int arg) 
	{
		// slot must be 0 or 1, since each soft-key array has two entries.
		softActions[slot] = action;
		softArgs[slot] = arg;
		softLabels[slot] = label;
		softEnabled[slot] = true;
		refreshLabels();
	}

	/**
	 * Appends a plain row holding item; action is sent when the row is chosen (-1 = none).
	 */
	public final void addItem(final ListItem item, final int action) 
	{
		final ListItem row = new ListItem();
		row.options = new ListItem[] { item };
		row.type = 1;
		row.action = action;
		row.actionArg = -1;
		items.addElement(row);
		// Only a row added while nothing is selected takes the selection; later rows leave it
		// where it is.
		if (selected == -1) 
		{
			select(items.size() - 1);
		}
	}

	/**
	 * The index of the shown option of a row; for a type 2 row, the value it is cycled to.
	 */
	public final int getOption(final int item) 
	{
		return ((ListItem) items.elementAt(item)).optionIndex;
	}

	/**
	 * The value is used directly as an index into the row's options by itemHeight, paint and
	 * handleKey, so it must lie in 0..options.length-1.
	 */
	public final void setOption(final int item, final int value) 
	{
		((ListItem) items.elementAt(item)).optionIndex = value;
	}

	public final void setFocus(final int item) 
	{
		select(item);
	}

	public final void setText(final int item, final String text) 
	{
		final ListItem listItem = (ListItem) items.elementAt(item);
		// Rewraps the text into a new option 0, using that option's width as the wrap width and
		// keeping its flags and icon; a cycler's other options are left as they are.
		listItem.options[0] = new ListItem(text, listItem.options[0].width, listItem.options[0].flags, listItem.options[0].iconIds);
	}

	private int itemHeight(final ListItem item) 
	{
		// Rows get 2 px of padding above and below the shown option; paint draws the option 2 px
		// below the row's offset.
		return item.options[item.optionIndex].height + 4;
	}
	private int itemBottom(final int item) 
	{
		final ListItem listItem = (ListItem) items.elementAt(item);
		return this.offsetOf(item) + this.itemHeight(listItem);
	}

	public final boolean isSelectable(final int item) 
	{
		// Type 0 rows are skipped by the selection; out-of-range indexes also count as not
		// selectable, so select and the neighbour searches can be given -1 or the row count.
		return item >= 0 && item < items.size() && ((ListItem)items.elementAt(item)).type != 0;
	}
	
	private int offsetOf(final int item) 
	{
		// Sums each earlier row's height plus a 2 px gap: with options 16 px high (row height 20),
		// row 2 starts at 2 * 22 = 44.
		int result = 0;
		for (int i = 0; i < item; ++i) 
		{
			final ListItem listItem = (ListItem) items.elementAt(i);
			result += this.itemHeight(listItem) + 2;
		}
		return result;
	}
	
	private int previousSelectable(final int item) 
	{
		// Starting from -1 finds nothing and returns -1.
		for (int i = item - 1; i >= 0; --i) 
		{
			if (this.isSelectable(i)) 
			{
				return i;
			}
		}
		return -1;
	}
	
	private int nextSelectable(final int item) 
	{
		// From -1 the search starts at row 0, so with nothing selected Down looks for the first
		// selectable row.
		for (int i = item + 1; i < items.size(); ++i) 
		{
			if (this.isSelectable(i)) 
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Loads list number index from the "/m" resource and restores its saved selection.
	 */
	public static final MenuScreen create(final int index) 
	{
		// allocate() runs first if needed. index must be in 0..8.
		if (selections == null) 
		{
			allocate();
		}
		final int selection = selections[index];
		try 
		{
			short id;
			// Records have variable length, so every list before index is read field by field and
			// thrown away; only the requested list builds objects.
			final DataInputStream dataInputStream = new DataInputStream(WorkerThread.midlet.getClass().getResourceAsStream("/m"));
			// A leading int is read and skipped.
			dataInputStream.readInt();
			
			MenuScreen result = null;
			for (int i = 0; i != index + 1; ++i) 
			{
				boolean isRequested = (i == index);
				id = dataInputStream.readShort();
				short imageId = dataInputStream.readShort();
				// A per-list int that is read and skipped.
				dataInputStream.readInt();
				if (isRequested) 
				{
					result = new MenuScreen(StringResources.text(id), imageId);
					result.index = index;
				}

				for (int softKeyCount = dataInputStream.readInt(), softKey = 0; softKey < softKeyCount; softKey++) 
				{
					// Positions are stored 1-based: 1 is the left slot, 2 the right.
					int position = dataInputStream.readByte() - 1;
					short textId = dataInputStream.readShort();
					short softAction = dataInputStream.readShort();
					short softArg = dataInputStream.readShort();
					if (isRequested) 
					{
						String text = StringResources.text(textId);
						result.softActions[position] = softAction;
						result.softArgs[position] = softArg;
						result.softLabels[position] = text;
						result.softEnabled[position] = true;
						result.refreshLabels();
					}
				}
				for (int rowCount = dataInputStream.readShort(), row = 0; row < rowCount; ++row)
				{

					byte entryType = dataInputStream.readByte();
					// Only type 2 (cycler) rows store an option count; other rows have exactly one
					// option.
					final short optionCount = (entryType == 2) ? dataInputStream.readShort() : 1;
					ListItem[] options = new ListItem[optionCount];
					for (int option = 0; option < optionCount; ++option) 
					{
						id = dataInputStream.readShort();
						short optionIconId = dataInputStream.readShort();
						int optionFlags = dataInputStream.readInt();
						if (isRequested) 
						{
							final String optionText = StringResources.text(id);
							final int[] iconData;
							if (optionIconId != -1) 
							{
								iconData = new int[] { optionIconId };
							} else {
								iconData =  null;
							}
							options[option] = new ListItem(optionText, result.itemWidth, optionFlags, iconData);
						}
					}
					short rowAction = dataInputStream.readShort();
					// Cycler rows store no argument; -1 is kept for them.
					short rowArg = (entryType == 2) ? -1 : dataInputStream.readShort();
					if (isRequested) 
					{
						final ListItem item = new ListItem();
						item.options = options;
						item.type = entryType;
						item.action = rowAction;
						item.actionArg = rowArg;
						result.items.addElement(item);
						final int newRow = result.items.size() - 1;
						// While reading, the first selectable row becomes the selection, since
						// select ignores type 0 rows.
						if (result.selected == -1) 
						{
							result.select(newRow);
						}
					}
				}
			}
			dataInputStream.close();
		
			// The saved selection then replaces it; if the saved index is not selectable (0 on a
			// first visit when row 0 is a heading), select keeps the earlier choice.
			result.select(selection);
		
			if (listener != null) 
			{
				// The listener is called after the selection has been restored.
				listener.populateMenu(result, index);
			}
			
			return result;
		} catch (IOException e) {
			// Any read error yields null instead of a partly built screen.
			return null;
		}
	}

	public static final void allocate() 
	{
		// Nine slots, one per list index 0..8; both arrays start at 0, so a list opened the first
		// time tries row 0.
		selections = new int[9];
		scrollOffsets = new int[9];
	}
	
	private void clampScroll() 
	{
		// With no selection the scroll is left as it is.
		if (selected == -1) return;
		
		final int t = offsetOf(selected);
		final int b = itemBottom(selected);
		// Scrolls only as far as needed: up to the row's top if it lies above the view, otherwise
		// down until its bottom meets the view's bottom.
		if (t < scrollY) 
		{
			scrollY = t;
		} else if (b > scrollY + viewHeight) 
		{
			scrollY = b - viewHeight;
		}
		if (index != -1) 
		{
			// The offset is recorded per list next to the selection.
			scrollOffsets[index] = scrollY;
		}
	}

	/**
	 * Selects the item with the given index in the list; -1 clears the selection.
	 */
	public final void select(final int item) 
	{
		// An index that is neither -1 nor selectable leaves the selection unchanged, but the
		// labels and scroll are still refreshed.
		if (item == -1) {
			this.selected = -1;
		} else if (this.isSelectable(item)) {
			this.selected = item;
			if (index != -1) {
				selections[index] = item;
			}
			setSelection(2);
		}
		this.refreshLabels();
		this.clampScroll();
	}
	
	private void refreshLabels() 
	{
		for (int i = 0; i < 2; ++i) 
		{
			setLabel(softLabels[i], i);
		}
	}
	
	private static GameFlow listener;
	/**
	 * Saved selection and scroll offset per list.
	 */
	private static int[] selections;
	private static int[] scrollOffsets;
	
	public final void removeItem(final int item) 
	{
		// When the selected row is removed, the selection first moves to the nearest selectable
		// row above, or failing that below, while the indexes still hold.
		if (selected == item) {
			if (items.size() == 1) {
				select(-1);
			} else {
				select(previousSelectable(selected));
				if (selected == -1) {
					select(nextSelectable(item));
				}
			}
		}
		
		items.removeElementAt(item);
		
		// Rows after the removed one move up by one, so a selection past it drops an index; e.g.
		// removing row 1 with row 3 selected selects row 2, which is the same row.
		if (selected != -1) {
			if (selected > item) {
				select(selected - 1);
			} else {
				// The selected row lies above the removed one, so its offset is unchanged; the
				// scroll is only checked against it again.
				this.clampScroll();
			}
		}
	}
	
	private Font titleFont;
	/**
	 * Index of the selected item, or -1.
	 */
	public int selected;
	
	/**
	 * The soft-key arrays are indexed by slot, 0 left and 1 right; a slot becomes enabled when
	 * addOption or create sets it.
	 */
	private String[] softLabels;
	private boolean[] softEnabled;
	private int[] softActions;
	private int marginX;
	private int viewWidth;
	private int viewHeight;
	private int viewTop;
	public int titleHeight;
	private String title;
	public int itemWidth;
	private int titleWidth;
	/**
	 * Title marquee state: direction (+1 outward, -1 back), pixel offset, and ticks since the
	 * current phase began.
	 */
	private int scrollDir = 1;
	private int scrollX;
	private int scrollTicks; 
	private int[] softArgs;
	private int iconId;
	/**
	 * Frame ids of the scroll arrows; -1 draws no arrow.
	 */
	public static int upArrowId = -1;
	public static int downArrowId = -1;
	/**
	 * Id returned by WorkerThread.enqueueCommand for the last queued action; handleKey checks it
	 * before acting on any key. Starts at -1.
	 */
	private int pendingCommand;
	/**
	 * Pixels of list content scrolled above the top of the view.
	 */
	private int scrollY;
	/**
	 * List number this screen was loaded as; -1 for screens not built by create, which then save
	 * no selection or scroll.
	 */
	private int index = -1;
	private Vector items;

	public MenuScreen(final String title, final int icon)
	{
		this.titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		this.softActions = new int[2];
		this.softArgs = new int[2];
		this.softLabels = new String[2];
		this.softEnabled = new boolean[2];
		this.items = new Vector();
		this.selected = -1;
		this.scrollY = 0;
		this.pendingCommand = -1;
		this.titleFont.stringWidth("x");
		this.title = title;
		this.titleWidth = this.titleFont.stringWidth(this.title);
		this.iconId = icon;
		this.titleHeight = -1;
		if (this.titleHeight == -1) 
		{
			// The title bar is the bold font's height plus 4, or the title icon's height (frame
			// value 3) if that is larger.
			this.titleHeight = this.titleFont.getHeight() + 4;
			if (this.iconId != -1) 
			{
				this.titleHeight = Math.max(this.titleHeight, StringResources.frameSize(this.iconId, 3));
			}
		}

		this.marginX = 5;
		// The list area starts 22 px below the title bar.
		this.viewTop = 22 + 0 + this.titleHeight;
		
		this.viewWidth = -5;
		if (this.viewWidth < 0) 
		{
			// A negative width is an inset: viewWidth = screenWidth - marginX - 5, so a 128 px
			// screen gives 118.
			this.viewWidth = Menu.screenWidth - this.marginX + this.viewWidth;
		}

		// A negative height is an inset from the bottom. With titleHeight 18, viewTop is 40 and
		// viewHeight is 143 - 40 - 11 = 92.
		this.viewHeight = -11;
		if (this.viewHeight < 0) 
		{
			this.viewHeight = Menu.screenHeight - 0 - this.viewTop + this.viewHeight;
		}
		// Passed as the width of every row's option created in create.
		this.itemWidth = this.viewWidth - 4;
		
		//initial value
		this.setSelection(2);
	}
	
	public final void onChar(int gameAction, int keyCode, char c) 
	{
		// Text entry is not supported; GameCanvas calls this after handleKey and catches the
		// exception.
		throw new RuntimeException("Unsupported operation");
	}
	
	public final void tick(final int frames) 
	{
		if (selected != -1) 
		{
			items.elementAt(selected);
		}
		int scrollIconW = 0;
		if (iconId != -1) 
		{
			scrollIconW = StringResources.frameSize(iconId, 2) + 2;
		}
		// Width left for the title after the icon and 2 px on each side.
		int clipW = Menu.screenWidth - 4 - scrollIconW;
		if (clipW >= titleWidth) {
			// no scroll
		} else {
			// An overlong title waits 3000 ticks, slides 20 px per 1000 ticks until its end shows,
			// then waits and slides back to 0; a 150 px title in a 120 px clip takes 1500 ticks to
			// slide its 30 px.
			final int longTime = 3000;
			if (scrollTicks >= longTime) {
				if (scrollDir > 0) {
					scrollX = (scrollTicks - longTime) * 20 / 1000;
					if (scrollX > titleWidth - clipW) {
						scrollX = titleWidth - clipW;
						scrollTicks = 0;
						scrollDir = -1;
					}
				} else {
					scrollX = titleWidth - clipW - (scrollTicks - longTime) * 20 / 1000;
					if (scrollX <= 0) {
						scrollX = 0;
						scrollTicks = 0;
						scrollDir = 1;
					}
				}
			}
			scrollTicks += frames;
		}
	}
	
	public final void paint(final Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, Menu.screenWidth, Menu.screenHeight);
		if (listener != null) 
		{
			// The listener may draw behind this list before the title and rows go on top.
			listener.paintIntro(g, index);
		}
		{		
			final int bgColor = 0;
			if (bgColor != 0) 
			{
				g.setColor(bgColor);
				g.fillRect(0, 0, Menu.screenWidth, this.titleHeight);
			}
			int scrollIconW = 0;
			if (iconId != -1) 
			{
				// The icon is placed 2 px from the top-left corner by its anchor offsets (frame
				// values 4 and 5); the title text starts 2 px right of its width.
				scrollIconW = StringResources.frameSize(iconId, 2) + 2;
				StringResources.drawFrame(
					 2 + StringResources.frameSize(iconId, 4),
					(0 + 2) + StringResources.frameSize(iconId, 5),
					iconId, g);
			}
			final int clipWidth = Menu.screenWidth - 4;
			final int textLeft = 2 + scrollIconW;
			g.setFont(titleFont);
			
			
			// Clipped to the title bar right of the icon, so scrolled text stays inside the bar.
			g.setClip(textLeft, 0, clipWidth - scrollIconW, titleHeight);
			
			// Without an icon, a title that fits is centred; otherwise it is left aligned and
			// shifted by scrollX. Either way a black copy 1 px down and right is drawn first as a
			// shadow.
			if (titleWidth <= clipWidth && iconId == -1) 
			{
				g.setColor(0x000000);
				g.drawString(title, (Menu.screenWidth >> 1) + 1, 0 + 2 + 1, Graphics.TOP | Graphics.HCENTER);	
				g.setColor(0xffffff);
				g.drawString(title, Menu.screenWidth >> 1, 0 + 2, Graphics.TOP | Graphics.HCENTER);	
				
			} 
			else 
			{	
				g.setColor(0x000000);
				g.drawString(title, textLeft - scrollX + 1, 0 + 2 + 1, Graphics.TOP | Graphics.LEFT);
				g.setColor(0xffffff);
				g.drawString(title, textLeft - scrollX, 0 + 2, Graphics.TOP | Graphics.LEFT);
			
			}
		}	
		
		// The clip is reset because the arrows lie just outside the list area.
		g.setClip(0, 0, Menu.screenWidth, Menu.screenHeight);
		
		if (upArrowId != -1) 
		{
			if (scrollY > 0) 
			{
				// Centres the arrow on the list and puts its bottom 2 px above the list's top.
				final int upLeft = StringResources.frameSize(upArrowId, 4) - (StringResources.frameSize(upArrowId, 2) >> 1);
				final int upTop = StringResources.frameSize(upArrowId, 5) - StringResources.frameSize(upArrowId, 3);
				StringResources.drawFrame(upLeft + (marginX + (viewWidth >> 1)), upTop + (viewTop - 2), upArrowId, g);
			}
		}
		if (downArrowId != -1) 
		{
			// Shown while the last row's bottom lies below the view; drawn 2 px under the list
			// area.
			if (!items.isEmpty() && scrollY < itemBottom(items.size() - 1) - viewHeight) 
			{
				final int downLeft = StringResources.frameSize(downArrowId, 4) - (StringResources.frameSize(downArrowId, 2) >> 1);
				final int downTop = StringResources.frameSize(downArrowId, 5);
				StringResources.drawFrame(downLeft + (marginX + (viewWidth >> 1)), downTop + (viewTop + viewHeight + 2), downArrowId, g);
			}
		}
		
		//draw list items
		final int x = marginX;
		// Rows are drawn at their content offsets shifted up by scrollY.
		final int y = viewTop - this.scrollY;
		g.setClip(this.marginX, this.viewTop, this.viewWidth, this.viewHeight);
		int i = 0;
		while (i < items.size()) {
			final ListItem listItem = (ListItem) items.elementAt(i);
			final int offset = this.offsetOf(i);
			// Rows are stacked in order, so the first row starting below the view ends the loop;
			// rows ending above it are skipped.
			if (offset > this.scrollY + this.viewHeight) {
				break;
			}
			if (offset + this.itemHeight(listItem) >= this.scrollY) {
				final int marginTop = 2;
				final int marginLeft = 2;
				final int itemX = x + marginLeft;
				final int itemY = y + marginTop + offset;
				int textColor;
				// Inactive rows are 0x888888 whether selected or not; active rows are 0xa03c00, or
				// 0x969696 when selected.
				if (!listItem.active) {
					if (i == selected) {
						textColor = 0x888888;
					} else {
						textColor = 0x888888;
					}
				} else if (i != selected) {
					textColor = 0xa03c00;
				} else {
					textColor = 0x969696;
				}
				g.setColor(0);
				// The option is drawn twice: in black at +1,+1 with active cleared so its icon is
				// left out, then in the row colour with active set so icon and text go on top.
				listItem.options[listItem.optionIndex].active = false;
				listItem.options[listItem.optionIndex].draw(g, itemX + 1, itemY + 1);
				g.setColor(textColor);
				listItem.options[listItem.optionIndex].active = true;
				listItem.options[listItem.optionIndex].draw(g, itemX, itemY);
			}
			++i;
		}
	}
	
	public final void handleKey(final int key) 
	{
		// Keys are dropped while the last queued command is still unprocessed.
		if (!WorkerThread.isProcessed(pendingCommand)) 
		{
			return;
		}
		ListItem item = null;
		if (selected != -1) 
		{
			item = (ListItem) items.elementAt(selected);
		}
		// An inactive row is treated as no selection: type -1, no cycling and no row action.
		if (item != null && !item.active) 
		{
			item = null;
		}
		final byte type = (byte)((item == null) ? -1 : item.type);
		int action = -1;
		int actionArg = -1;
		switch (key) 
		{
			case 3:
			{
				// Left and Right cycle a type 2 row's options with wrap-around and send the row's
				// action at once; with 3 options, Left from 0 gives 2.
				if (type == 2) 
				{
					--item.optionIndex;
					if (item.optionIndex < 0) 
					{
						item.optionIndex = item.options.length - 1;
					}
					action = item.action;
					actionArg = item.actionArg;
				}
				break;
			}
			case 4:
			{
				if (type == 2) 
				{
					++item.optionIndex;
					if (item.optionIndex >= item.options.length) 
					{
						item.optionIndex = 0;
					}
					action = item.action;
					actionArg = item.actionArg;
				}
				break;
				
			}
			case 5:
			case 6:
			case 7:
			case 31: 
			{
				// The right soft key (6) and key 31 use slot 1; fire (7) and the left soft key (5)
				// use slot 0 and also advance a cycler by one option, as Right does.
				int slot;
				if (key == 6) 
				{
					slot = 1;
				} else if (key == 31) 
				{
					slot = 1;
				} else {
					slot = 0;
					if (type == 2) 
					{
						++item.optionIndex;
						if (item.optionIndex >= item.options.length) 
						{
							item.optionIndex = 0;
						}
					}
				}
				// A disabled slot sends nothing. A slot action of 0 falls back to the selected
				// row's action, and with no usable row nothing is sent.
				if (softEnabled[slot]) 
				{
					if (softActions[slot] != 0) 
					{
						action = softActions[slot];
						actionArg = softArgs[slot];
					} else if (item != null) 
					{
						action = item.action;
						actionArg = item.actionArg;
					}
				}
				break;
			}
			case 1: 
			{
				//up
				final int count = items.size();
				if (count == 0) 
				{
					break;
				}

				// Up selects the previous selectable row if part of it would show after a 20 px
				// scroll, otherwise it scrolls 20 px toward it. With scrollY 60 and that row at
				// 0..30, 30 > 40 fails and scrollY becomes 40; the next press selects the row and
				// clampScroll sets scrollY to 0.
				int newScrollY = scrollY;
				final int prev = previousSelectable(selected);
				if (prev != -1) 
				{
					final int top = offsetOf(prev);
					int bottom = itemBottom(prev);
					if (newScrollY > top) 
					{
						if (bottom > newScrollY - 20) 
						{
							select(prev);
							// Read back, because select has already scrolled the row into view.
							newScrollY = scrollY;
						} else {
							newScrollY -= 20;
						}
					} else {
						select(prev);
					}
				} else {
					// With no selectable row above, Up only scrolls, and the result is clamped at
					// 0.
					newScrollY -= 20;
				}
				if (newScrollY < 0) 
				{
					newScrollY = 0;
				}
				scrollY = newScrollY;
				break;
			}
			case 2: 
			{
				//down
				final int count = items.size();
				if (count == 0) 
				{
					break;
				}
				int newScrollY = scrollY;
				// Down mirrors Up: it selects the next selectable row when the row is fully in
				// view or starts less than 20 px below the view's bottom, else it scrolls 20 px.
				final int next = nextSelectable(selected);
				if (next != -1) 
				{
					int top = offsetOf(next);
					if (itemBottom(next) >= newScrollY + viewHeight) 
					{
						if (top < newScrollY + viewHeight + 20) 
						{
							select(next);
							newScrollY = scrollY;
						} else {
							newScrollY += 20;
						}
					} else {
						select(next);
					}	
				} else {
					newScrollY += 20;
				}
				// The scroll stops where the last row's bottom meets the view's bottom; content
				// shorter than the view keeps scrollY at 0.
				final int contentHeight = itemBottom(items.size() - 1);
				if (contentHeight > viewHeight) 
				{
					if (newScrollY > contentHeight - viewHeight) 
					{
						newScrollY = contentHeight - viewHeight;
					}
				} else {
					newScrollY = 0;
				}
				this.scrollY = newScrollY;
				break;
			}
			default:
			{
				break;
			}
		}
		if (action != -1) {
			// Action 1 opens list actionArg. Other actions go to WorkerThread.enqueueCommand, whose result
			// gates later key presses.
			if (action == 1) {
				// The new screen replaces this one at once, with its saved selection restored by
				// create.
				WorkerThread.setScreen(create(actionArg));
			} else {
				pendingCommand = WorkerThread.enqueueCommand(action, this);
			}
		}
	}
}
