/*
 * Builds one row per ReadingDetails entry for an account settings list. The source and label fill
 * the site and account name views, and the unit decides whether the row shows a registered status
 * in green or a pending status in red. A registered entry whose sequence equals AccountManager's
 * current account id gets a star after its site name.
 */
package com.ixtatix.instantphr.iphr.adapter2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ca.mywellnessfile.phr.R;

import com.ixtatix.instantphr.iphr.database.AccountManager;
import com.ixtatix.instantphr.iphr.model.ReadingDetails;

import java.util.List;

public class AccountSettingAdapter extends ArrayAdapter<ReadingDetails> {

    private final Context context;
    private List<ReadingDetails> accounts;

    public AccountSettingAdapter(Context context, List<ReadingDetails> values) {
        super(context, R.layout.singleaccountsettingrow, values);
        this.context = context;
        this.accounts = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, and convertView is not reused.
        View rowView = inflater.inflate(R.layout.singleaccountsettingrow, parent, false);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.imgStatus);
        TextView textView = (TextView) rowView.findViewById(R.id.lblAcSiteName);
        TextView statusView = (TextView) rowView.findViewById(R.id.lblAcSiteStatus);
        TextView acView = (TextView) rowView.findViewById(R.id.lblAccountName);


        ReadingDetails rD = accounts.get(position);
        // A null entry returns the freshly inflated row with nothing filled in.
        if (rD!=null){

            // Null and empty sources both take the else branch: "".equals(null) is false, so the
            // null check decides. With a source, the site name is the source and the label goes to
            // the account name view. Without one, the label becomes the site name and the account
            // name view is not set.
            if(!"".equals(rD.getSource()) && rD.getSource()!=null)
            {
                textView.setText(rD.getSource());
                acView.setText((rD.getLabel()));
            }
            else{
                textView.setText(rD.getLabel());
            }


            // Any unit other than Registered, compared ignoring case, is shown as pending in red
            // with the error icon.
            if(rD.getUnit().compareToIgnoreCase("Registered")==0)
            {
                statusView.setTextColor(context.getResources().getColor(R.color.dark_green));
                statusView.setText(parent.getResources().getString(R.string.status_text_registered));
                imageView.setImageResource(R.drawable.ic_success);

                // mark the current account
                if(AccountManager.getInstance().getAccountId() == rD.getSequence())
                {
                    // Appends to whichever site name was set above, so a source of Clinic becomes
                    // Clinic*.
                    textView.setText(textView.getText() + "*");
                }

            }
            else
            {
                statusView.setTextColor(context.getResources().getColor(R.color.dark_red));
                String ht = parent.getResources().getString(R.string.status_text_pending);
                statusView.setText(ht);
                imageView.setImageResource(R.drawable.ic_error);
            }
        }

        return rowView;
    }
}
