/*
 * Builds a floating, draggable tool box over an activity in design mode and sends its buttons and
 * action bar items to the currently selected field overlay. The constructor inflates the box into
 * a frame added to the window's decor view, wires the arrow and width buttons that move or resize
 * the selection, makes the frame draggable, pins the screen orientation and loads config settings.
 * setDesignerLayoutList must run before the menu, clear and save methods, since they all walk
 * designerLayouts; it starts each layout's designer against this tool box and restores or picks an
 * initial selection. setSelection holds the single selected overlay, highlights its layout and
 * enables only the buttons that overlay supports. querySave and ExitToast implement a
 * press-back-twice guard against leaving with unsaved changes.
 */
package com.draterio.fndmob.android.designer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.draterio.fndmob.android.R;
import com.draterio.fndmob.android.app.CustomizableActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DesignerToolBox
{
	/**
	 * Action code passed to actionQuery for the width buttons; unlike the other queries it is a
	 * plain number rather than a view id.
	 */
	static final int CUSTOMIZE_SET_WIDTH = 15;
	
	private final CustomizableActivity ownerActivity;
	/**
	 * Assigned at the end of the constructor; click handlers and ExitToast read it only when they
	 * run, so they see the loaded value.
	 */
	private final DesignerClientProfile.ConfigSettings settings;
	private FrameLayout container;
	private View toolBox;
	/**
	 * The one selected overlay, or null; the arrow and width buttons that dereference it are
	 * enabled only while it is non-null (see setEnabled).
	 */
	private DesignerOverlay currentSelection;
	/**
	 * Selection highlight, created on the first selection and reused for every later one.
	 */
	private Drawable background;
	private ArrayList<DesignerLayout> designerLayouts;
	/**
	 * Created on the first back press with unsaved changes and dropped once the user presses back
	 * again inside the timeout.
	 */
	private ExitToast exitToast;
	
	@SuppressWarnings("deprecation")
	@SuppressLint("WrongConstant")
	public DesignerToolBox(CustomizableActivity ownerActivity)
	{
		this.ownerActivity = ownerActivity;
		
		container = new FrameLayout(ownerActivity);
        // With attachToRoot true, inflate returns the root, so toolBox is the container itself and
        // the lp and clp params below are one object.
        toolBox = ownerActivity.getLayoutInflater().inflate(R.layout.designer_tool_box, container, true);
        
        Drawable containerBackground = ownerActivity.getResources().getDrawable(R.drawable.designer_tb_background);
        containerBackground.setAlpha(220);
        container.setBackgroundDrawable(containerBackground);
        
        toolBox.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int toolBoxWidth = toolBox.getMeasuredWidth();
        int toolBoxHeight = toolBox.getMeasuredHeight();
        
		View parent = ownerActivity.getWindow().getDecorView();
        ((ViewGroup)parent).addView(container);
        
	    Rect rectangle = new Rect();
	    parent.getWindowVisibleDisplayFrame(rectangle);
        
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) toolBox.getLayoutParams();
        lp.bottomMargin = 5;
        lp.rightMargin = 5; 
        lp.leftMargin = 5; 
        // The top of the visible window frame plus the action bar height plus 5 px places the box
        // just below the action bar.
        lp.topMargin = this.ownerActivity.getSupportActionBar().getHeight() + rectangle.top + 5;
        lp.height = toolBoxHeight;
        lp.width = toolBoxWidth;
        
        FrameLayout.LayoutParams clp = (FrameLayout.LayoutParams) container.getLayoutParams();
        clp.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        clp.height = FrameLayout.LayoutParams.WRAP_CONTENT; 
        // Starts anchored to the top right; the drag handler switches gravity to top left once it
        // sets margins.
        clp.gravity = Gravity.TOP | Gravity.RIGHT;
        
        // Each arrow and width button applies its change to the current selection and invalidates
        // the options menu so save, reload and clear visibility follow the new modified state.
        toolBox.findViewById(R.id.custom_toolbox_up_arrow).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				currentSelection.moveUp();
			    DesignerToolBox.this.ownerActivity.supportInvalidateOptionsMenu();
			}
		});
        toolBox.findViewById(R.id.custom_toolbox_left_arrow).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				currentSelection.moveLeft();
			    DesignerToolBox.this.ownerActivity.supportInvalidateOptionsMenu();
			}
		});
        toolBox.findViewById(R.id.custom_toolbox_down_arrow).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				currentSelection.moveDown();
			    DesignerToolBox.this.ownerActivity.supportInvalidateOptionsMenu();
			}
		});
        toolBox.findViewById(R.id.custom_toolbox_right_arrow).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				currentSelection.moveRight();
			    DesignerToolBox.this.ownerActivity.supportInvalidateOptionsMenu();
			}
		});
        toolBox.findViewById(R.id.designer_toolbox_weight_minus).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Minus passes the negated configured step, plus passes it as is.
				currentSelection.updateWidth(-settings.widthAdjustment);
			    DesignerToolBox.this.ownerActivity.supportInvalidateOptionsMenu();
			}
		});
        toolBox.findViewById(R.id.designer_toolbox_weight_plus).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				currentSelection.updateWidth(settings.widthAdjustment);
			    DesignerToolBox.this.ownerActivity.supportInvalidateOptionsMenu();
			}
		});
        
        // Dragging moves the whole frame through its margins, keeping the point first touched
        // under the finger.
        container.setOnTouchListener(new OnTouchListener()
        {
			private float offsetX;
			private float offsetY;
			private int width;
			private int height;
			private int parentBottom;
			private int parentRight;

			public boolean onTouch(View v, MotionEvent event)
			{
				int action = event.getActionMasked();
				boolean handled = false;
				
				switch (action)
				{
				// Captures the touch point relative to the frame, the frame size and the parent's
				// right and bottom edges used as bounds. There is no break, so the down event also
				// runs the move code below.
				case MotionEvent.ACTION_DOWN:
				{
					offsetX = event.getX();
					offsetY = event.getY();
					height = container.getMeasuredHeight();
					width = container.getMeasuredWidth();
					ViewGroup parent = (ViewGroup) container.getParent();
					parentRight = parent.getRight();
					parentBottom = parent.getBottom();
				}
				case MotionEvent.ACTION_MOVE:
				{
					boolean changed = false;
					FrameLayout.LayoutParams clp = (FrameLayout.LayoutParams) container.getLayoutParams();
					// Raw screen X minus the offset within the frame gives the new left edge; e.g.
					// raw 300 with offset 40 gives left 260, kept only if 260 > 0 and 260 + width
					// stays left of parentRight. Each axis is checked on its own, so a drag past
					// one edge still moves along the other.
					int left = (int) (event.getRawX() - offsetX);
					if (left > 0 && ((left + width) < parentRight))
					{
						clp.leftMargin = left;
						changed = true;
					}
					int top = (int) (event.getRawY() - offsetY);
					if (top > 0 && ((top + height) < parentBottom))
					{
						clp.topMargin = top;
						changed = true;
					}
					if (changed)
					{
				        // Margins count from the top left, so gravity must change from the initial
				        // top right for them to place the frame.
				        clp.gravity = Gravity.TOP | Gravity.LEFT;
				        container.setLayoutParams(clp);
					}
					// Down and move are consumed so later moves of the gesture reach this
					// listener; other actions return false.
					handled = true;
					break;
				}
				}
				return handled;
			}
		});
        
        // Locks the activity to the orientation it currently shows by combining display rotation
        // with the configured orientation, so the screen does not rotate while designing; e.g.
        // rotation 90 in landscape requests landscape, rotation 90 in portrait requests reverse
        // portrait.
        WindowManager windowManager = (WindowManager) ownerActivity.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        boolean isLandscape = ownerActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        switch (rotation)
        {
        case Surface.ROTATION_90:
        	if (isLandscape)
				ownerActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			else
				ownerActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        	break;
        case Surface.ROTATION_180:
        	if (!isLandscape)
				ownerActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        	else
				ownerActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        	break;
        case Surface.ROTATION_270:
        	if (isLandscape)
				ownerActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			else
				ownerActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	break;
        default:
        	if (!isLandscape)
				ownerActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else
				ownerActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        	break;
        }
        
        settings = new DesignerClientProfile.ConfigSettings().load(ownerActivity);
	}
	
	/**
	 * Only changes the menu when it contains the save item, returning false otherwise;
	 * designerLayouts must already be set. Show hidden, hide and edit appear only when the
	 * selection's actionQuery allows them, and add field appears whenever something is selected.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean result = false;
		if (menu.findItem(R.id.designer_action_bar_item_save) != null)
		{
			menu.findItem(R.id.designer_action_bar_item_show_hidden).setVisible(
					currentSelection != null && currentSelection.actionQuery(R.id.designer_action_bar_item_show_hidden));
			menu.findItem(R.id.designer_action_bar_item_reload).setVisible(hasModifiedLayouts());
			menu.findItem(R.id.designer_action_bar_item_clear).setVisible(hasCustomizedLayouts());
			menu.findItem(R.id.designer_action_bar_item_add_field).setVisible(currentSelection != null);
			menu.findItem(R.id.designer_action_bar_item_hide).setVisible(
					currentSelection != null && currentSelection.actionQuery(R.id.designer_action_bar_item_hide));
			menu.findItem(R.id.designer_action_bar_item_edit).setVisible(
					currentSelection != null && currentSelection.actionQuery(R.id.designer_action_bar_item_edit));
			
			// Save appears once any layout reports unsaved changes; the loop stops at the first.
			boolean modified = false;
			for (DesignerLayout layout : designerLayouts)
			{
				if (((DesignTimeLayoutImpl) layout).isModified())
				{
					modified = true;
					break;
				}
			}					
			menu.findItem(R.id.designer_action_bar_item_save).setVisible(modified);
			
			result  = true;
		}
		return result;
	}
	
	/**
	 * Handles designer action bar items; every path ends by invalidating the menu so item
	 * visibility is recomputed.
	 */
	public void onOptionsItemSelected(MenuItem item)
	{
        int itemId = item.getItemId();
		if (itemId == R.id.designer_action_bar_item_label)
		{
			if (currentSelection != null)
				currentSelection.getOwnerLayout().addNewLabel();
		}
		else if (itemId == R.id.designer_action_bar_item_clear)
		{
			clearAll();
		}
		else if (itemId == R.id.designer_action_bar_item_reload)
		{
			// Drops the stored profile and reinitialises the tabs only when loadInDesignMode
			// returns true.
			DesignerClientProfile.clear();
			if (ownerActivity.loadInDesignMode())
				ownerActivity.onInitializeTabs();
		}
		else if (itemId == R.id.designer_action_bar_item_show_hidden)
		{
			if (currentSelection != null)
			{
	    		currentSelection.actionInvoke(itemId,
	    				new DesignerOverlay.ActionChangesAppliedListener()
    				{
		    			public void onActionChangesApplied()
		    			{
		    				ownerActivity.supportInvalidateOptionsMenu();
		    			}
		    		});
			}
		}
		else if (itemId == R.id.designer_action_bar_item_add_field)
		{
			if (currentSelection != null)
            {
                // The dialog adds a field to the selected field's layout and refreshes the menu
                // once a field is added.
                new DesignerAddNewFieldDlg(currentSelection.getOwnerLayout())
                {
					@Override
					void onFieldAdded()
					{
						ownerActivity.supportInvalidateOptionsMenu();
					}
				}.show();
            }
		}
		else if (itemId == R.id.designer_action_bar_item_save)
		{
			ownerActivity.saveCustomizedTemplate(designerLayouts);
		}
		else
		{
    		// Any other item id is handed to the selected overlay, which refreshes the menu
    		// through the listener once its changes are applied.
    		currentSelection.actionInvoke(itemId,
    				new DesignerOverlay.ActionChangesAppliedListener()
    				{
    		    		public void onActionChangesApplied()
    		    		{
    		    			ownerActivity.supportInvalidateOptionsMenu();
    		    		}
    				});
		}
		
		ownerActivity.supportInvalidateOptionsMenu();
	}
	
	/**
	 * Returns true as soon as one layout is modified, and false for an empty list; every entry
	 * must be a DesignTimeLayoutImpl for the cast.
	 */
	private boolean hasModifiedLayouts()
	{
		boolean result = false;
    	
		final int size = designerLayouts.size();
		for (int index = 0; index < size; index ++)
		{
			DesignTimeLayoutImpl layout = (DesignTimeLayoutImpl) designerLayouts.get(index);
			if (layout.isModified())
			{
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Same scan as above but for layouts that carry customisations; the result decides whether the
	 * clear item is shown.
	 */
	private boolean hasCustomizedLayouts()
	{
		boolean result = false;
    	
		final int size = designerLayouts.size();
		for (int index = 0; index < size; index ++)
		{
			DesignTimeLayoutImpl layout = (DesignTimeLayoutImpl) designerLayouts.get(index);
			if (layout.isCustomized())
			{
				result = true;
				break;
			}
		}
		
		return result;
	}

	/**
	 * Wipes the stored profile and each layout's customisations, then rebuilds the tabs when
	 * loadInDesignMode returns true.
	 */
	void clearAll()
	{
		DesignerClientProfile.clear();
		final int size = designerLayouts.size();
		for (int index = 0; index < size; index ++)
		{
			DesignTimeLayoutImpl layout = (DesignTimeLayoutImpl) designerLayouts.get(index);
			layout.clear();
		}
		
		if (ownerActivity.loadInDesignMode())
			ownerActivity.onInitializeTabs();
	}

	/**
	 * Dims the compound drawables to alpha 60 when disabling and restores 255 when enabling,
	 * alongside the button's enabled flag; null entries among the four compound drawables are
	 * skipped.
	 */
	private void setEnabled(Button btn, boolean set)
	{
		Drawable[] drawables = btn.getCompoundDrawables();
		int len = drawables.length;
		for (int i = 0; i < len; i ++)
		{
			if (drawables[i] != null)
			{
				drawables[i].setAlpha(set ? 255 : 60);
			}
		}
		btn.setEnabled(set);
	}

	/**
	 * Deselects the previous overlay and clears its layout background, then highlights the new one
	 * with the shared background at alpha 40. A null selection leaves nothing selected and
	 * disables every tool button.
	 */
	@SuppressWarnings("deprecation")
	void setSelection(DesignerOverlay selection)
	{
        if (currentSelection != null)
        {
        	currentSelection.getOwnerLayout().setBackgroundDrawable(null);
			currentSelection.setSelected(false);
			currentSelection = null;
        }
        
        if (selection != null)
        {
        	if (background == null)
            {
            	background = toolBox.getResources().getDrawable(R.drawable.designer_field_selected_background);
            	background.setAlpha(40);
            }
        	
        	selection.getOwnerLayout().setBackgroundDrawable(background);
            selection.setSelected(true);
        }
        
        if (currentSelection != null && currentSelection != selection)
        	currentSelection.clearSelection();
        
        currentSelection = selection;
        // Menu and buttons are refreshed after currentSelection is updated, since both read it.
        ownerActivity.supportInvalidateOptionsMenu();
        setEnabled(currentSelection != null);
	}
	
	/**
	 * With set false the && short-circuits, so actionQuery is never called on a null selection;
	 * otherwise each button is enabled only if the overlay supports that action. Both width
	 * buttons share the CUSTOMIZE_SET_WIDTH query.
	 */
	private void setEnabled(boolean set)
	{
        setEnabled((Button) toolBox.findViewById(R.id.custom_toolbox_up_arrow), set && currentSelection.actionQuery(R.id.custom_toolbox_up_arrow));
        setEnabled((Button) toolBox.findViewById(R.id.custom_toolbox_left_arrow), set && currentSelection.actionQuery(R.id.custom_toolbox_left_arrow));
        setEnabled((Button) toolBox.findViewById(R.id.custom_toolbox_down_arrow), set && currentSelection.actionQuery(R.id.custom_toolbox_down_arrow));
        setEnabled((Button) toolBox.findViewById(R.id.custom_toolbox_right_arrow), set && currentSelection.actionQuery(R.id.custom_toolbox_right_arrow));
        
        setEnabled((Button) toolBox.findViewById(R.id.designer_toolbox_weight_minus), set && currentSelection.actionQuery(CUSTOMIZE_SET_WIDTH));
        setEnabled((Button) toolBox.findViewById(R.id.designer_toolbox_weight_plus), set && currentSelection.actionQuery(CUSTOMIZE_SET_WIDTH));
	}

    /**
     * Requires a current selection.
     */
    DesignTimeLayoutImpl getOwnerLayout()
    {
        return currentSelection.getOwnerLayout();
    }

	/**
	 * Starts the designer on every layout with this tool box, then restores the remembered field
	 * of the first layout that has one, -1 meaning none. Once one is found, later layouts are
	 * still started but not checked.
	 */
	public boolean setDesignerLayoutList(ArrayList<DesignerLayout> designerLayouts)
	{
		boolean result = false;
		this.designerLayouts = designerLayouts;
		
		boolean selectionFound = false;
		final int size = this.designerLayouts.size();		
		for (int index = 0; index < size; index ++)
		{
			DesignTimeLayoutImpl layout = (DesignTimeLayoutImpl) this.designerLayouts.get(index);
			layout.startDynamicDesigner(this);
			
			if (!selectionFound)
			{
				int sel = layout.getSelectedField();
				if (sel != -1)
				{
					selectionFound = true;
					layout.setSelectedField(sel);
				}
			}
		}
		
		// Without a remembered field, the first layout whose select() returns true gets the
		// selection.
		if (!selectionFound)
		{
			for (int index = 0; index < size; index ++)
			{
				DesignTimeLayoutImpl layout = (DesignTimeLayoutImpl) this.designerLayouts.get(index);
				if (layout.select())
					break;
			}
		}
		
		// An empty list disables all buttons and returns false; otherwise the result is true.
		if (designerLayouts.size() <= 0)
			setEnabled(false);
		else
			result = true;
		
		return result;
	}
	
	/**
	 * Shows the press-back-again toast and keeps it marked visible until a timer clears it, so a
	 * second back press inside that window can be detected.
	 */
	class ExitToast
	{
		private Toast mToast;
		private boolean visible;

		void show(Activity activity)
		{
			// Synchronized because the timer's thread calls hide alongside calls from the UI
			// thread.
			synchronized (this)
			{
				this.hide();
				this.visible = true;
				this.mToast = Toast.makeText(activity, R.string.designer_toast_press_back_again, Toast.LENGTH_LONG);
				this.mToast.show();
				// A daemon timer hides the toast after settings.exitDoubleClickTimeout
				// milliseconds and then cancels itself; each show makes a new timer.
				final Timer timer = new Timer(true);
				timer.schedule(new TimerTask()
				{
					
					@Override
					public void run()
					{
						hide();
						timer.cancel();
					}
				}, settings.exitDoubleClickTimeout);
			}
		}
		
		void hide()
		{
			synchronized (this)
			{
				this.visible = false;
				if (this.mToast != null)
				{
					this.mToast.cancel();
					this.mToast = null;
				}
			}
		}

		boolean isVisible()
		{
			return this.visible;
		}
	}

	/**
	 * Returns true when leaving is allowed. With no modified layout it is true at once; with
	 * changes, the first call shows the toast and returns false, and a call while the toast is
	 * still visible hides it, discards the helper, shows an exit-without-save toast and returns
	 * true.
	 */
	public boolean querySave()
	{
		boolean result = true;
		boolean modified = false;
		final int size = designerLayouts.size();
		for (int index = 0; index < size; index ++)
		{
			DesignTimeLayoutImpl layout = (DesignTimeLayoutImpl) designerLayouts.get(index);
			if (layout.isModified())
			{
				modified = true;
				break;
			}
		}
		if (modified)
		{
			if (exitToast == null)
				exitToast = new ExitToast();
			
			if (exitToast.isVisible())
			{
				exitToast.hide();
				exitToast = null;
				Toast.makeText(ownerActivity, R.string.designer_toast_exit_no_save,
						 Toast.LENGTH_SHORT).show();
			}
			else
			{
				exitToast.show(ownerActivity);
				result = false;
			}
		}
		return result;
	}

	/**
	 * Clears the stored profile, then saves each layout's customised template, passing false; any
	 * exception from a layout stops the loop and propagates.
	 */
	public void saveInstanceState() throws Exception
	{
		DesignerClientProfile.clear();
		final int size = designerLayouts.size();
		for (int index = 0; index < size; index ++)
		{
			DesignTimeLayoutImpl layout = (DesignTimeLayoutImpl) designerLayouts.get(index);
			layout.saveCustomizedTemplate(false);
		}
	}

	DesignerClientProfile.ConfigSettings getSettings()
	{
		return settings;
	}
}
