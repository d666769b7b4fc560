/*
 * Shows a dialog with an optional title and a text message. onCreate inflates the message layout,
 * sets the text and lets subclasses adjust the TextView through setupMessageView. It then installs
 * the view before calling the superclass.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class MessageDialog extends TitledDialog {

	public final String title;
	public final String message;

	public MessageDialog(Context context, String title, String message) {
		super(context);
		this.title = title;
		this.message = message;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A null title leaves whatever title the superclass provides.
		if (title != null) {
			setTitle(title);
		}

		View viewInstance = LayoutInflater.from(getContext()).inflate(
				LayoutIds.message, null, false);
		TextView messageView = (TextView) viewInstance
				.findViewById(ViewIds.message);
		messageView.setText(message);
		setupMessageView(messageView);
		
		setDialogView(viewInstance);
		super.onCreate(savedInstanceState);
	}

	/**
	 * Empty by default; it is called after the text is set, so overrides can change or style it.
	 */
	public void setupMessageView(TextView messageView) {
		// Hook for subclasses to customize the message view
	}

}
