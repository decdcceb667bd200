/*
 * Shows the user's payment methods in whatever layout the caller passes, which must hold
 * tvPaymentMethod and tvDefault. A method whose type id equals the card payment type from
 * CardTypeHelper shows as the brand name plus the stored number. Any other method shows its
 * payment type's name, or "" when the id is unknown.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.helper.CardTypeHelper;
import app.model.PaymentMethod;

import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.utils.AppUtils;

/** The rows of the user's payment methods: the card (brand and masked number) or the payment type, and the default mark. */
public class PaymentMethodAdapter extends ArrayAdapter<PaymentMethod> {
    /**
     * The layout is kept so getView can inflate the same layout the base adapter was given.
     */
    private final int layout;

    public PaymentMethodAdapter(Context context, int layout) {
        super(context, layout);
        this.layout = layout;
    }

    public void addPaymentMethod(PaymentMethod paymentMethod) {
        add(paymentMethod);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layout, parent, false);
        PaymentMethod paymentMethod = getItem(position);
        ((TextView) row.findViewById(R.id.tvPaymentMethod)).setText(
                paymentMethod.getPaymentMethodType() == CardTypeHelper.getCardPaymentType(getContext())
                        ? AppUtils.getCardTypeName(paymentMethod.getCardType()) + " " + paymentMethod.getCardNumber()
                        : CardTypeHelper.getPaymentTypeName(getContext(), paymentMethod.getPaymentMethodType()));
        // Visibility is set both ways so a recycled row drops the default mark of a previous item.
        row.findViewById(R.id.tvDefault).setVisibility(paymentMethod.isDefault() ? View.VISIBLE : View.GONE);
        return row;
    }
}
