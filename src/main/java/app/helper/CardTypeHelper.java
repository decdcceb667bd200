package app.helper;

import android.content.Context;

import app.model.CardType;

import com.groundwidgets.gw.utils.AppSettings;

/**
 * Looks up the provider's payment types (AppSettings.getCardTypes) by id and by name.
 */
public class CardTypeHelper {

    /** The id of the payment type that takes card data (the credit card); 0 when there is none. */
    public static int getCardPaymentType(Context context) {
        for (CardType type : AppSettings.getInstance(context).getCardTypes()) {
            if (type.hasCardFields()) {
                return type.getId();
            }
        }
        return 0;
    }

    /** The name of the payment type with the id; "" when unknown. */
    public static String getPaymentTypeName(Context context, int id) {
        for (CardType type : AppSettings.getInstance(context).getCardTypes()) {
            if (type.getId() == id) {
                return type.getName();
            }
        }
        return "";
    }

    /** The id of the payment type with the name; 0 when unknown. */
    public static int getPaymentMethodId(Context context, String name) {
        for (CardType type : AppSettings.getInstance(context).getCardTypes()) {
            if (type.getName().equals(name)) {
                return type.getId();
            }
        }
        return 0;
    }
}
