/*
 * Feeds the navigation drawer's RecyclerView. Position 0 is an account header; positions 1 to 7
 * are menu rows whose icon and label come from iconResIds and menuLabels at position - 1. Binding
 * reads live values each time: the purchase state, the number of enabled types and the number of
 * visible calendars. Each holder handles its own taps by adapter position, calling the hosting
 * Context as an EventActionListener and then closing the drawer. The Context must therefore
 * implement that interface, and it must be an Activity for the purchase row.
 */
package com.valtaren.calephant;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtaren.billing.AppLicenses;
import com.valtaren.billing.BillingManager;
import com.valtaren.calephant.util.AccountsProvider;
import com.valtaren.calephant.util.WidgetSettings;
import com.appbrain.AppBrain;

public class MenuAdapter extends RecyclerView.Adapter {

    private String emailLabel = "EMAIL";
    /**
     * The order must match menuLabels and the click switch: index i is drawn at position i + 1.
     */
    int[] iconResIds = {R.drawable.cal_backup, R.drawable.cal_premium, R.drawable.cal_shop, R.drawable.cal_show, R.drawable.cal_ads, R.drawable.cal_feedback, R.drawable.cal_settings };
    String[] menuLabels;
    private String headerTitle;
    private Context context;

    MenuAdapter(Context context) {

        this.context = context;
        // Seven labels, one per icon; the offer-wall label is read from the ad library once, at
        // construction.
        menuLabels = new String[]{this.context.getResources().getString(R.string.accounts),
                this.context.getResources().getString(R.string.buy_full),
                "Premium Shop",
                this.context.getResources().getString(R.string.show_hide),
                AppBrain.getAds().getOfferWallButtonLabel(this.context),
                "Feedback",
                this.context.getResources().getString(R.string.preferences_title)};

        headerTitle = this.context.getResources().getString(R.string.account).toUpperCase();
    }

    private boolean isHeaderPosition(int position) {
        return position == 0;
    }

    public MenuViewHolder createHolder(ViewGroup parent, int itemType)
    {
        View view = null;
        MenuViewHolder myViewHolder = null;

        // Type 1 inflates a menu row and type 0 the header; getItemViewType produces only these
        // two.
        if (itemType == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row, parent, false);
            myViewHolder = new MenuViewHolder(view, itemType, context);
        }
        else if (itemType == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header, parent, false);
            myViewHolder = new MenuViewHolder(view, itemType, context);
        }

        return myViewHolder;
    }

    public void bindHolder(MenuViewHolder holder, int position)
    {
        if (holder.viewType == 1) {
            // this is a menu list row
            holder.rowIcon.setImageResource(iconResIds[position - 1]);

            // Position 2 is the purchase row; it gets the premium background once the full app is
            // bought.
            if (position == 2) {
                if (AppLicenses.CalephantLicense.isFullAppPurchased(context))
                {
                    holder.rowView.setBackgroundResource(R.drawable.button_premium2);
                }
            }

            if (position == 4) {
                // The show/hide row appends the number of enabled types, for example the label
                // followed by " (3)".
                holder.rowText.setText(menuLabels[position-1] + " (" + WidgetSettings.getEnabledTypes(context).size() + ")");
            }
            else {
                holder.rowText.setText(menuLabels[position - 1]);
            }
        } else {
            AppClass app = (AppClass) context.getApplicationContext();
            holder.logoView.setBackgroundDrawable(ShapeFactory.primaryDotShape(context));
            // The header shows the upper-cased account title with the app's account name, and
            // below it the count of visible calendars.
            holder.nameView.setText(headerTitle + ": " + app.getAccountName() );

            int calCount = AccountsProvider.getVisibleCalendars(context).size();
            String calLabel = context.getResources().getString(R.string.menu_select_visible_calendars);

            holder.emailView.setText(calLabel + ": " + calCount);
        }
    }

    @Override
    public int getItemCount() {
        // One extra item for the header, so 8 items for the 7 labels.
        return menuLabels.length + 1;
    }

    @Override
    public int getItemViewType (int position)
    {
        return isHeaderPosition(position) ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {
        bindHolder((MenuViewHolder)viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    public static class MenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        View rowView;
        ImageView rowIcon;
        TextView rowText;
        TextView nameView;
        TextView emailView;
        ImageView logoView;
        int viewType;
        Context context;

        public MenuViewHolder(View itemView, int type, Context context) {
            super(itemView);

            this.context = context;

            itemView.setClickable(true);
            rowView = itemView;
            // The header and the rows share this listener; onClick tells them apart by adapter
            // position.
            itemView.setOnClickListener(this);

            if (type == 1) {
                rowText = (TextView) itemView.findViewById(R.id.rowText);
                rowIcon = (ImageView) itemView.findViewById(R.id.rowIcon);

                this.viewType = 1;

            } else {
                nameView = (TextView) itemView.findViewById(R.id.name);
                emailView = (TextView) itemView.findViewById(R.id.email);
                logoView = (ImageView) itemView.findViewById(R.id.idLogo);

                this.viewType = 0;
            }
        }

        @Override
        public void onClick(View view) {

            EventActionListener eventListener = (EventActionListener) context;

            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) when the position is
            // unknown; no case matches it, so such a tap does nothing.
            switch (this.getAdapterPosition()) {
                // The header and the first row both open the accounts screen.
                case 0:
                    eventListener.openAccounts();
                    eventListener.closeDrawer();
                    break;

                case 1:
                    eventListener.openAccounts();
                    eventListener.closeDrawer();
                    break;

                case 2:
                    // purchase full app
                    BillingManager billingManager = BillingManager.getBillingManager(context);
                    // The purchase flow needs an Activity, so this cast fails if the adapter was
                    // built with another kind of Context.
                    billingManager.purchaseFullApp((Activity) context);
                    eventListener.closeDrawer();
                    break;

                case 3:
                    eventListener.openPremiumShop();
                    eventListener.closeDrawer();
                    break;

                case 4:
                    // show /hide calendars
                    eventListener.chooseShownTypes();
                    eventListener.closeDrawer();
                    break;

                case 5:
                    // Shows the ad library's offer wall, the same source as the row's label in the
                    // constructor.
                    AppBrain.getAds().showOffers(context);
                    eventListener.closeDrawer();
                    break;

                case 6:
                    // feedback
                    eventListener.openFeedback();
                    eventListener.closeDrawer();
                    break;

                case 7:
                    // settings
                    eventListener.showSettings();
                    eventListener.closeDrawer();
                    break;
            }
        }
    }
}
