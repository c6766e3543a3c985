/*
 * Shows a bottom sheet of discount rows, each priced in points, and reports the tapped one to a
 * DoneHandler. onCreate inflates the layout and fills the rows before it calls setView and the
 * parent onCreate. A row can be tapped only if the current points balance covers its price. Cancel
 * reports a failure instead. Both paths dismiss the dialog.
 */
package com.bravelin.view.dialog.shop;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.bravelin.R;
import com.bravelin.api.data.shop.v2.PriceV2;
import com.bravelin.apipublic.data.Discount;
import com.bravelin.shop.PointsManager;
import com.bravelin.shop.PointsState;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.DoneHandler;

import java.util.ArrayList;

public class PointsDialog extends AlertDialog implements View.OnClickListener {

  private final Activity activity;
  private final LayoutInflater inflater;
  private final ArrayList<Discount> discounts;
  private final Discount current;
  private final DoneHandler<Discount> listener;
  private ViewGroup discountsContainer;
  private View root;

  public PointsDialog(Activity activity, final ArrayList<Discount> discounts, final Discount current, final DoneHandler<Discount> listener) {

    super(activity, R.style.DialogNoBorderBottom);

    this.activity = activity;
    this.discounts = discounts;
    this.current = current;
    this.listener = listener;

    // The inflater is tied to the activity, so the rows inflate with its theme.
    this.inflater = LayoutInflater.from(this.activity);

  }

  protected View getRoot() {

    return root;

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    requestWindowFeature(Window.FEATURE_NO_TITLE);

    Window window = getWindow();
    // With no window, setup stops here, and setView and the parent onCreate never run.
    if (window == null) return;

    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    WindowManager.LayoutParams params = window.getAttributes();
    params.gravity =
        Gravity.BOTTOM | Gravity.FILL_HORIZONTAL;
    // This clears the dim flag, so the screen behind the sheet is not darkened.
    params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;

    window.setAttributes(params);

    root = inflater.inflate(R.layout.dialog_shop_points, null);

    discountsContainer = root.findViewById(R.id.discount_container);

    ViewHelper.setClickListener(root.findViewById(R.id.cancel_button), this);

    FontHelper.setTypeface(root);

    setDiscounts();

    // setView comes before super.onCreate so that the parent installs this view as the dialog
    // content.
    setView(root);

    super.onCreate(savedInstanceState);

  }

  private void setDiscounts() {

    discountsContainer.removeAllViews();
    PointsState state = PointsManager.getState();
    // Without a points state, Float.MIN_VALUE is used. This is the smallest positive float, not a
    // negative number, so hasEnoughPoints sees a near-zero balance.
    final float totalCount =
        state != null ?
            state.getTotalCount() :
            Float.MIN_VALUE;

    // The default discount always comes first. After it, the given list follows in order, with
    // null and invalid entries skipped.
    discountsContainer.addView(buildDiscount(Discount.getDefault(), totalCount));

    for (Discount discount : discounts) {

      if (discount == null) continue;
      if (!discount.isValid()) continue;

      discountsContainer.addView(buildDiscount(discount, totalCount));

    }

  }

  private View buildDiscount(final Discount discount, final float totalCount) {

    final PriceV2 price = discount.getPrice();
    boolean enough = price.hasEnoughPoints(totalCount);

    boolean selected =
      current != null ?
          TextUtils.equals(current.code, discount.code) :
          discount.isDefault();

    View root = inflater.inflate(R.layout.list_view_row_discount, discountsContainer, false);
    // The tag carries the discount to onClick, which reads it back with ViewHelper.getTag.
    root.setTag(discount);

    TextView textView = root.findViewById(R.id.text);

    // Rows the balance cannot cover get no listener and are grayed out, so taps on them do
    // nothing.
    if (enough) {

      ViewHelper.setClickListener(root, this);

    }

    ViewHelper.set(textView, price.formatPointsAmount(false));
    textView.setTextColor(ContextCompat.getColor(activity, enough ? R.color.twoxpr_color : R.color.gray_d2));

    return root;

  }

  @Override
  public void onClick(View v) {

    switch (v.getId()) {

      // Only a row whose root view has the id item reaches this case.
      case R.id.item:
        Discount discount = (Discount) ViewHelper.getTag(v);
        if (listener != null) listener.onDone(discount);
        dismiss();
        break;

      case R.id.cancel_button:
        // Cancel calls onFailure with null as its argument.
        if (listener != null) listener.onFailure(null);
        dismiss();
        break;

    }

  }

  @Override
  public void show() {

    // Nothing is shown if the activity is finishing.
    if (ViewHelper.isActivityFinishing(activity)) return;

    super.show();

  }

}
