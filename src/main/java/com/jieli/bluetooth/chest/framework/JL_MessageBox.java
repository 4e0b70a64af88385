/*
 * Shows one shared popup for messages, confirmations, exit prompts and progress text, and also
 * shows toasts. setContext must run first: it inflates the layout once and keeps the application
 * context, and every other method reads those static fields. Each show method rewrites the message
 * and the two button slots in the same content view, then showDialog centres the popup over the
 * given view and installs back-key handling. A popup with both buttons hidden counts as a progress
 * message and dismisses itself after ten seconds. Because the window is reused, each call replaces
 * whatever the previous call set.
 */
package com.jieli.bluetooth.chest.framework;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jieli.bluetooth.chest.R;

public class JL_MessageBox {
	/**
	 * Built during class initialisation, so it posts to the looper of the thread that first uses
	 * this class.
	 */
	private static Handler mHandler=new Handler();
	/**
	 * Time of the latest showDialog call; the delayed dismiss and the back key both measure from
	 * it.
	 */
	private static long mShowTime=0;

	private static PopupWindow mMessageBox;
	
	static Context mContext;
	/**
	 * Only the first call builds the window; later calls are ignored, even with a different
	 * context.
	 */
	static public void setContext(Context ctxt){
		if(mMessageBox==null){
			mContext=ctxt.getApplicationContext();
			LayoutInflater inflater=LayoutInflater.from(mContext);
			View view= inflater.inflate(R.layout.layout_message_box, null);
			// The final true makes the popup focusable, so its content can receive the back key.
			mMessageBox = new PopupWindow(view,
	                ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT, true);
		}
	}

    static public void showExit(View v,String text,String message2,OnClickListener listener){
    	if(mMessageBox!=null){
    		View content=mMessageBox.getContentView();
    		RelativeLayout button2_layout=(RelativeLayout)content.findViewById(R.id.button_2_layout);
    		button2_layout.setVisibility(View.GONE);
    		RelativeLayout button1_layout=(RelativeLayout)content.findViewById(R.id.button_1_layout);
    		button1_layout.setVisibility(View.VISIBLE);
    		Button button=(Button)content.findViewById(R.id.msg_button_1);
    		button.setText(message2);
    		// A null listener is replaced by one that ends the process.
    		if(listener==null){
    			listener=new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        System.exit(0);
                    }
                };
    		}
    		// Only the listener decides what the button does; the popup is not dismissed for it.
    		button.setOnClickListener(listener);
    		TextView main_text=(TextView)content.findViewById(R.id.message);
    		main_text.setText(text);
    		showDialog(v);
    	}
    }

	private static void showDialog(View main){

		if(mMessageBox!=null){
            // Stamped before showing, so a timer posted by an earlier call sees the newer time and
            // leaves this message up.
            mShowTime=System.currentTimeMillis();

            // An already visible popup is not shown again; its content was updated in place by the
            // caller.
            if(!mMessageBox.isShowing()){
                mMessageBox.showAtLocation(main, Gravity.CENTER, 0, 0);
            }
            mMessageBox.getContentView().setFocusable(true);
            mMessageBox.getContentView().setFocusableInTouchMode(true);
            // Set on every show, replacing the previous key listener.
            mMessageBox.getContentView().setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Back dismisses only when a button is visible, or when a buttonless message
                    // has been up for more than ten seconds. Every key event is consumed either
                    // way.
                    if( (keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)){

                        RelativeLayout button1_layout=(RelativeLayout)mMessageBox.getContentView().findViewById(R.id.button_1_layout);
                        RelativeLayout button2_layout=(RelativeLayout)mMessageBox.getContentView().findViewById(R.id.button_2_layout);
                        if((button1_layout.getVisibility()!=View.GONE)||(button2_layout.getVisibility()!=View.GONE)){
                            mMessageBox.dismiss();
                        }

                        if(10000<(System.currentTimeMillis()-mShowTime)){
                            mMessageBox.dismiss();
                        }
                }
                    return true;
                }
            });
            RelativeLayout button1_layout=(RelativeLayout)mMessageBox.getContentView().findViewById(R.id.button_1_layout);
            RelativeLayout button2_layout=(RelativeLayout)mMessageBox.getContentView().findViewById(R.id.button_2_layout);
            // Only buttonless progress messages get the ten-second timer; messages with buttons
            // stay until a button or back dismisses them.
            if((button1_layout.getVisibility()==View.GONE)&&(button2_layout.getVisibility()==View.GONE)){
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(10000<=(System.currentTimeMillis()-mShowTime)){
                            mMessageBox.dismiss();
                        }
                    }
                }, 10000);
            }
		}
	}
	
	static public void showExit(View view,String msg,OnClickListener listener){
		// These resource overloads read mContext, so setContext must have run first.
		showExit(view,msg, mContext.getString(R.string.button_text_quit), listener);
	}
	
	static public void showExit(View view,int msg,int b1,OnClickListener listener){
		showExit(view,mContext.getString(msg),mContext.getString(b1), listener);
	}

	static public void showExit(View view,int msg,OnClickListener listener){
		showExit(view,mContext.getString(msg), listener);
	}
	
	static public void showInformation(View v,String text,String message2){
		if(mMessageBox!=null){
    		View content=mMessageBox.getContentView();
    		RelativeLayout button2_layout=(RelativeLayout)content.findViewById(R.id.button_2_layout);
    		button2_layout.setVisibility(View.GONE);
    		RelativeLayout button1_layout=(RelativeLayout)content.findViewById(R.id.button_1_layout);
    		button1_layout.setVisibility(View.VISIBLE);
    		Button button=(Button)content.findViewById(R.id.msg_button_1);
    		button.setText(message2);
    		// The single button only closes the popup.
    		button.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mMessageBox.dismiss();
				}
			});
    		TextView main_text=(TextView)content.findViewById(R.id.message);
    		main_text.setText(text);
    		showDialog(v);
    	}
	}
	
	static public void showInformation(View view,int id){
		showInformation(view, mContext.getString(id), mContext.getString(R.string.button_text_ok));
	}

	static public void showToastShort(int msgID){
		showToastShort(mContext.getString(msgID));
    }

	static Toast mToast;
	
	/**
	 * Cancels any toast still showing, so rapid calls replace it instead of queueing.
	 */
	static public void showToastShort(String text){
        if(mToast!=null){
            mToast.cancel();
        }
        mToast = Toast.makeText(mContext, text,Toast.LENGTH_SHORT);
        mToast.show();
	}

	static public void showToastLong(int msgID){
		if(mToast!=null){
			mToast.cancel();
		}
        // This overload passes the resource id straight to makeText, which looks the string up
        // itself.
        mToast = Toast.makeText(mContext, msgID,
                Toast.LENGTH_LONG);
        mToast.show();
	}
	
	static public void showProcess(View v,String text){
		if(mMessageBox!=null){
    		View content=mMessageBox.getContentView();
    		RelativeLayout button1_layout=(RelativeLayout)content.findViewById(R.id.button_1_layout);
    		button1_layout.setVisibility(View.GONE);
    		RelativeLayout button2_layout=(RelativeLayout)content.findViewById(R.id.button_2_layout);
    		button2_layout.setVisibility(View.GONE);
    		TextView main_text=(TextView)content.findViewById(R.id.message);
    		main_text.setText(text);
    		showDialog(v);
    	}
	}
	
	static public void showProcess(View view,int id){
		showProcess(view, mContext.getString(id));
	}
	
	/**
	 * A null label hides that button slot. A label with a null listener gets a listener that just
	 * dismisses the popup.
	 */
	static public void showConfirmation(View v,String text,String button1,OnClickListener listener1,
			String button2,OnClickListener listener2){
		if(mMessageBox!=null){
    		View content=mMessageBox.getContentView();
    		RelativeLayout button1_layout=(RelativeLayout)content.findViewById(R.id.button_1_layout);
    		if(button1!=null){
    			button1_layout.setVisibility(View.VISIBLE);
    			Button button=(Button)content.findViewById(R.id.msg_button_1);
        		button.setText(button1);
        		if(listener1==null){
        			listener1=new OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						mMessageBox.dismiss();
    					}
    				};
        		}
    			button.setOnClickListener(listener1);
    		}else{
    			button1_layout.setVisibility(View.GONE);
    		}
    		RelativeLayout button2_layout=(RelativeLayout)content.findViewById(R.id.button_2_layout);
    		if(button2!=null){
    			button2_layout.setVisibility(View.VISIBLE);
    			Button button=(Button)content.findViewById(R.id.msg_button_2);
        		button.setText(button2);
        		if (listener2 == null) {
					listener2 = new OnClickListener() {
						@Override
						public void onClick(View v) {
							mMessageBox.dismiss();
						}
					};
				}
        		button.setOnClickListener(listener2);
    		}else{
    			button2_layout.setVisibility(View.GONE);
    		}
    		TextView main_text=(TextView)content.findViewById(R.id.message);
    		main_text.setText(text);
    		showDialog(v);
    	}
	}
	
	static public void showConfirmation(View v,String text){
		showConfirmation(v,text, mContext.getString(R.string.button_text_ok), null, null, null);
	}
	
	static public void showConfirmation(View view,int id){
		showConfirmation(view, mContext.getString(id),mContext.getString(R.string.button_text_ok), null, null, null);
	}
	
	static public void showConfirmation(View view,int id,int btid1,OnClickListener listener1,int btid2,OnClickListener listener2){
		showConfirmation(view, mContext.getString(id), mContext.getString(btid1), listener1, mContext.getString(btid2), listener2);
	}
	
	static public void dismiss(){
		// Does nothing until setContext has built the window.
		if(mMessageBox!=null){
			mMessageBox.dismiss();
		}
	} 

}
