/*
 * Drives the delete dialog of PaymentMethodsFragment. Picking an entry stores its index and asks
 * for confirmation. Confirming deletes the payment method whose id sits at that index in the
 * fragment's paymentIds, then cancels the list dialog.
 */
package app.login;

import android.content.DialogInterface;

import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.utils.AppUtils;

class PaymentMethodDeleteListener implements DialogInterface.OnClickListener 
{
	final PaymentMethodsFragment fragment;
	
	/**
	 * Overwritten on each pick and read only when the user confirms, so the last pick wins.
	 */
	int selectedIndex;
	
	PaymentMethodDeleteListener(PaymentMethodsFragment fragment)
	{
		this.fragment = fragment;
	}

	class ConfirmDeleteListener implements DialogInterface.OnClickListener
	{
		final PaymentMethodDeleteListener listener;
	    final DialogInterface dialog;
	    
		ConfirmDeleteListener(PaymentMethodDeleteListener paymentMethodDeleteListener, 
				DialogInterface dialog)
		{
		    super();
		    this.listener = paymentMethodDeleteListener;
		    this.dialog = dialog;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
			// Relies on paymentIds having the same order as the labels the dialog lists, as
			// refreshList builds them.
			fragment.deletePaymentMethod(fragment.paymentIds.get(listener.selectedIndex)); 
			  
			// Closes the list dialog kept from the pick, not the confirm dialog passed in.
			this.dialog.cancel();
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int index) 
	{
		selectedIndex = index;
		
		AppUtils.showConfirmDialog(fragment.getActivity(), 
		                  fragment.getString(R.string.delete_payment_confirmation),
	                      new ConfirmDeleteListener(this, 
	                    		dialog),
	                      new DialogInterface.OnClickListener() 
			     	  	  {
				    			@Override
				    			public void onClick(DialogInterface dialog, int which) 
				    			{
				    				dialog.cancel();
				    			}	    					
				    	  });
	}	
}
