/*
 * Builds a text-entry panel whose layout and child views are found by name through reflection on
 * R.layout and R.id, using resourcePrefix plus fixed suffixes. The OK button, the Done editor
 * action and the cancel button each start a HideKeyInputThread. That thread hides the soft
 * keyboard, waits 100 ms, then sends a "ConsoleViewOK" or "ConsoleViewCancel" MTFPEvent through
 * MTFPJNI.notifyEvent. The public setters post their work to the Activity's UI thread, so they may
 * be called from any thread but take effect later. textLimit and overLen are shared between the
 * setters and the confirm handlers, and the Context must be an Activity because it is cast to one
 * throughout.
 */
package jp.co.melvinor.android.mhxr;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.lang.reflect.Field;

public class MTFPConsoleView extends LinearLayout{
	/**
	 * Base name for every lookup: for prefix "console" the layout is "console" and the views are
	 * "console_editText", "console_buttonOK", "console_buttonCancel" and "console_LinearLayout".
	 */
	String resourcePrefix;
	Context context;
	View rootView;
	EditText editText;
	private Button okButton;
	private Button cancelButton;
	LinearLayout containerLayout;
	/**
	 * Maximum length checked on confirm; only values above zero are enforced, so the initial -1
	 * means no limit.
	 */
	int textLimit;
	/**
	 * Set to true when the text is too long at confirm time and read back through isOverLen;
	 * nothing in this class sets it back to false.
	 */
	boolean overLen;
	InputMethodManager inputMethodManager;


	/**
	 * Leaves every field null, so the listeners and setters below only work on instances built
	 * with the two-argument constructor.
	 */
	public MTFPConsoleView(Context context) {
		super(context);
	}

	public MTFPConsoleView(Context context,String resourcePrefix) {
		super(context);
		this.context = context;
		this.resourcePrefix = resourcePrefix;

		LayoutInflater inflater = ((Activity)this.context).getLayoutInflater();
		try{
			// Looper.prepare throws when the current thread already has a Looper, so the exception
			// is swallowed to allow construction from the UI thread as well as from a thread
			// without one.
			Looper.prepare();
		}catch(Exception e)
		{
			//have call Looper
		}


		// Inflated with no parent, so the XML root's layout parameters are not applied; the posted
		// runnable further down copies the inner container's parameters onto rootView instead.
		rootView = inflater.inflate(getLayoutIdByName(this.resourcePrefix), null);

		addView(rootView);

		// A missing id name makes findResourceIdByKeyWord return 0, which is why the buttons and
		// the edit text are null-checked before listeners are attached.
		editText = (EditText)rootView.findViewById(this.findResourceIdByKeyWord(this.resourcePrefix+"_editText"));
		okButton = (Button)rootView.findViewById(this.findResourceIdByKeyWord(this.resourcePrefix+"_buttonOK"));
		cancelButton = (Button)rootView.findViewById(this.findResourceIdByKeyWord(this.resourcePrefix+"_buttonCancel"));
		containerLayout = (LinearLayout)rootView.findViewById(this.findResourceIdByKeyWord(this.resourcePrefix+"_LinearLayout"));
		textLimit = -1;
		overLen = false;
		if(cancelButton != null){
			cancelButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// Action 0 makes the thread send the cancel event.
					new HideKeyInputThread(0).start();
				}
			});
		}
		if(okButton != null){
			okButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// Example: with textLimit 10 and 12 characters entered, overLen becomes true
					// before the OK event is sent; with textLimit -1 it is never set.
					int len = editText.getText().length();
					if (textLimit > 0 && len > textLimit){
						overLen = true;
					}
					new HideKeyInputThread(1).start();
				}
			});
		}

		if(editText != null){
			editText.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus){
						InputMethodManager inputMethodManager = (InputMethodManager) MTFPConsoleView.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						// Runs whenever the field gains focus, so setAutoOpenKeyboard ends up
						// opening the keyboard through this listener; toggleSoftInput shows the
						// keyboard when it is hidden and hides it when it is shown.
						inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			});
			editText.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
					boolean ret = false;
					// Only the Done action confirms and returns true to consume the event; other
					// actions return false so the default handling still runs.
					if(actionId == EditorInfo.IME_ACTION_DONE)  {
						int len = editText.getText().length();
						if (textLimit > 0 && len > textLimit){
							overLen = true;
						}
						new HideKeyInputThread(1).start();
						ret = true;
					}
					return ret;
				}
			});
		}

		//re draw current view.
		((Activity)context).runOnUiThread(new Runnable(){
			@Override
			public void run() {
				LinearLayout layout = (LinearLayout)rootView.findViewById(findResourceIdByKeyWord(resourcePrefix+"_LinearLayout"));
				LinearLayout.LayoutParams layoutParams =(LinearLayout.LayoutParams)layout.getLayoutParams();
				rootView.setLayoutParams(layoutParams);
			}
		});
	}

	//util
	public int getLayoutIdByName(String layoutName){
		// Stays 0 when the field is missing or unreadable; the stack trace is printed and no
		// exception reaches the caller.
		int id = 0;
		try {
			// Resource ids are static fields, so Field.get ignores this instance; it only
			// satisfies the call's signature.
			R.layout layout = new R.layout();
			Field f;
			f = R.layout.class.getField(layoutName);
			id = ((Integer) f.get(layout)).intValue();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return id;
	}

	public int findResourceIdByKeyWord(String keyword){
		int id = 0;
		try {
			R.id rid = new R.id();
			Field f = R.id.class.getField(keyword);
			id = ((Integer) f.get(rid)).intValue();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return id;
	}

	public String getEditText(){
		if(editText != null){
			return editText.getText().toString();
		}
		// An empty string is returned when the layout had no matching edit text.
		return "";
	}

	public boolean isOverLen(){
		return overLen;
	}

	public void setAutoOpenKeyboard() {
		((Activity)this.context).runOnUiThread(new Runnable(){
			@Override
			public void run() {
				editText.requestFocus();
				editText.requestFocusFromTouch();
			}
		});
	}

	@Override
	public void setBackgroundColor(final int color) {
		((Activity)this.context).runOnUiThread(new Runnable(){
			@Override
			public void run() {
				rootView.setBackgroundColor(color);
			}
		});
	}

	public void setConsoleHeight(final int height) {
		((Activity)this.context).runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// LayoutParams heights are in pixels, so height is a pixel count rather than a
				// text-line count.
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)editText.getLayoutParams();
				layoutParams.height = height;
				editText.setLayoutParams(layoutParams);
			}
		});
	}

	public void setFullScreen() {
		((Activity)this.context).runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// One params object, set to fill the parent in both directions, is given to both
				// containerLayout and rootView.
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)containerLayout.getLayoutParams();
				layoutParams.height = LinearLayout.LayoutParams.FILL_PARENT;
				layoutParams.width = LinearLayout.LayoutParams.FILL_PARENT;
				containerLayout.setLayoutParams(layoutParams);
				rootView.setLayoutParams(layoutParams);
			}
		});
	}

	public void setTextLimit(final int limit){
		((Activity)this.context).runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// Assigned on the UI thread, so a confirm handled before this runnable runs still
				// checks the previous limit.
				textLimit = limit;
			}
		});
	}

	public void setString(final String text) {
		((Activity)this.context).runOnUiThread(new Runnable(){
			@Override
			public void run() {
				editText.setText(text);
			}
		});
	}

	public void setTextSize(final int textSize) {
		((Activity)this.context).runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// TextView.setTextSize(float) reads the value as scaled pixels.
				editText.setTextSize(textSize);
			}
		});
	}

	public void setKeyboardType(final int type) {
		((Activity)this.context).runOnUiThread(new Runnable(){
			@Override
			public void run() {
				int inputType = 0;
				// 0 keeps the current input type, and 1 to 5 pick fixed InputType combinations;
				// any other value leaves inputType at 0, which is InputType.TYPE_NULL.
				switch(type)
				{
					case 0:  {//default
						inputType = editText.getInputType();
						break;}
					case 1:  {//ascii
						inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
						break;}
					case 2:  {//numeric
						inputType = InputType.TYPE_CLASS_NUMBER;
						break;}
					case 3:  {
						inputType = InputType.TYPE_CLASS_PHONE;
						break;}
					case 4:  {
						inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
						break;}
					case 5:  {
						inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
						break;}
				}
				editText.setInputType(inputType);
			}
		});
	}

	public void setReturnKeyType(final int type) {
		((Activity)this.context).runOnUiThread(new Runnable(){
			@Override
			public void run() {
				int imeOption = 0;
				// 0 maps to Next and 1 to Done; other values leave 0, which is
				// IME_ACTION_UNSPECIFIED. Only Done reaches the confirm path in the editor-action
				// listener.
				switch(type)
				{
					case 0: {  //next
						imeOption = EditorInfo.IME_ACTION_NEXT;
						break;}
					case 1: {  //done
						imeOption = EditorInfo.IME_ACTION_DONE;
						break;}
				}
				editText.setImeOptions(imeOption);
			}
		});
	}

	//Hide keyboard on other thread.
	class HideKeyInputThread extends Thread{
		private int action = 0;
		public HideKeyInputThread(int ac){
			action = ac;
		}

		@Override
		public void run() {
			// Stores the service in the outer class's inputMethodManager field rather than a
			// local.
			inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(
					rootView.getApplicationWindowToken(), 0);
			try {
				// The pause separates hiding the keyboard from delivering the event; an interrupt
				// only prints a trace and the event is still sent.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Both events carry a single parameter slot set to null, so its type reads as
			// ParameterTypeUnknown; any action other than 0 or 1 sends nothing.
			switch(action)
			{
				case 0:	{  //cancel
					MTFPEvent me = new MTFPEvent("ConsoleViewCancel",1);
					me.setParameter(0, null);
					MTFPJNI.notifyEvent(me);
					break;
				}
				case 1:  {//OK
					MTFPEvent me = new MTFPEvent("ConsoleViewOK",1);
					me.setParameter(0, null);
					MTFPJNI.notifyEvent(me);

					break;
				}
			}
		}
	}

}
