/*
 * Shows a simple alert with a title, a message and one negative button, keeping the three texts in
 * fields so that onCreateDialog can apply them when the dialog is built. Each setter stores its
 * text and, if a dialog already exists, also pushes the text into that live dialog, so the setters
 * work both before and after the fragment is shown.
 */
package net.ixlavia.cloudcamera.shared;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class GenericDialogFragment extends DialogFragment{
	String title="";
	String message="";
	String buttonText="";
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    // Use the Builder class for convenient dialog construction
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    // Setting a negative button here gives the built AlertDialog one; after create its text is
	    // replaced with buttonText, and the empty listener leaves the click to the default
	    // dismiss.
	    builder.setNegativeButton("OK", new DialogInterface.OnClickListener()
        {
      		public void onClick(DialogInterface dialog, int id){
      		}
        });	    
	    // Create the AlertDialog object and return it
	    Dialog d=builder.create();
	    if (d!=null){
        	d.setTitle(title);
        	((AlertDialog)d).setMessage(message);
        	((AlertDialog)d).setButton(DialogInterface.BUTTON_NEGATIVE, buttonText, new DialogInterface.OnClickListener()
            {
      			public void onClick(DialogInterface dialog, int id){
      			}
        	});
	    }
	    return d;	    
	}
	
	public void setTitle(String text){
		title=text;
		// Any exception from getting or updating the live dialog is swallowed; the stored title
		// still applies on the next onCreateDialog.
		try{
   		 Dialog d=getDialog();
   		 if (d!=null)
   			 d.setTitle(text);
   	}catch (Exception e){}	
	}
	
	public void setMessage(String text){
		message=text;
		try{
   		 Dialog d=getDialog();
   		 if (d!=null)
   			((AlertDialog)d).setMessage(message);
   	}catch (Exception e){}
		AlertDialog ad=(AlertDialog)getDialog();
   	if (ad!=null && text!=null)
   		ad.setMessage(text);
	}
	
	public void setButton(String text){
		buttonText=text;
		try{
   		 Dialog d=getDialog();
   		 if (d!=null)
   			 ((AlertDialog)getDialog()).setButton(DialogInterface.BUTTON_NEGATIVE, text, new DialogInterface.OnClickListener()
         {
   				public void onClick(DialogInterface dialog, int id){
   				}
      	 });
   	}catch (Exception e){}
	}
}
