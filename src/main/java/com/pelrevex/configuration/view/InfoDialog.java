package com.pelrevex.configuration.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelrevex.configuration.R;

/**
 * One shared dialog for the whole app. Each call reuses it, and a new one is built only when none
 * exists or the old one can no longer be shown.
 */
public class InfoDialog extends Dialog {

	private static InfoDialog instance = null;

	private TextView info = null;

	private Runnable action = null;
	
	private CharSequence text = null;
	
	private boolean fullScreen = true;

	private InfoDialog(Activity activity) {
		super(activity);
		setOwnerActivity(activity);
	}

	public static void show(Activity activity, CharSequence text, boolean fullScreen) {
		show(activity, text, fullScreen, null);
	}
	
	public static void show(Activity activity, CharSequence text, boolean fullScreen, Runnable action) {
		// Remembered so the retry below happens at most once. A freshly created dialog that still
		// fails is not retried, which stops endless recursion.
		boolean existed = instance != null;
		// A dialog of another activity would show on that activity's window, not this one.
		if (instance == null || activity != null && instance.getOwnerActivity() != activity) {
			instance = new InfoDialog(activity);
			instance.setOnDismissListener(dismiss -> {
				if (instance.action != null) {
					instance.action.run();
					instance.action = null;
				}
			});
		} else if (isShown()) {
			// Hiding does not dismiss, so the previous action is replaced at the assignment below
			// without being run.
			instance.hide();
		}

		instance.setText(text);
		instance.fullScreen = fullScreen;
		instance.action = action;
		try {
			instance.show();
			// Sized on each call once shown, since a reused dialog's onCreate does not run again and
			// a new one's onCreate lays the window out at wrap size. The window gets the full display
			// height, or 40% of it.
			DisplayMetrics displaymetrics = new DisplayMetrics();
			instance.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			instance.getWindow().setLayout(displaymetrics.widthPixels, (int)(displaymetrics.heightPixels * (fullScreen ? 1 : 0.4)));
		} catch (WindowManager.BadTokenException | IllegalStateException e) {
			// the reused dialog may belong to a destroyed activity, so retry with a fresh one
			if (existed) {
				instance = null;
				show(activity, text, fullScreen, action);
			}
		}
	}

	public static boolean isShown() {
		return instance == null ? false : instance.isShowing();
	}

	/**
	 * The text is kept so that onCreate can apply it if the view has not been inflated yet.
	 */
	protected void setText(CharSequence text) {
		this.text = text;
		if (info != null) {
			info.setText(text);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.help_dialog);
        
        
        info = findViewById(R.id.info);
        if (text != null) {
        	info.setText(text);
        }
		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
