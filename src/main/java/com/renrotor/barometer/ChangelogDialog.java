/*
 * Builds a dialog from the changelog layout with an OK button that closes it. startCustomDialog
 * must be called before the dialog is shown, since setView installs the layout only there.
 */
package com.renrotor.barometer;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

public class ChangelogDialog extends AlertDialog {
	private Context _context;

	public ChangelogDialog(Context context)
	{
		super(context);
		_context = context;
	}
	public void startCustomDialog() {
	   LayoutInflater factory = LayoutInflater.from(_context);
	   final View changelogDialog = factory.inflate(R.layout.changelog_dialog, null, false);
	   
	   Button button_ok = (Button)changelogDialog.findViewById(R.id.ok_button);
	   // Inside the anonymous listener, this means the listener, so the dialog is captured here
	   // for dismiss.
	   final AlertDialog dialog = this;
	   button_ok.setOnClickListener( new View.OnClickListener()
	   {
		   public void onClick(View v) {
			   dialog.dismiss();
		   }
	   });
	   
	   setView( changelogDialog );                                                             
	}
}
