/*
 * Click handler for PointsProductDetailActivity: action 0 closes the screen, 1 tries to redeem the
 * shown product, and any other value reloads the product. Redemption reads product and status from
 * the activity. It opens PointsCheckoutActivity, with the product id as the productId extra, only
 * after every check passes.
 */
package app.chat.ui;

import android.content.Intent;
import android.view.View;

import com.cysara.changliao.PointsCheckoutActivity;
import com.cysara.changliao.PointsProductDetailActivity;

import androidx.appcompat.app.AlertDialog;
import app.model.PointsProduct;
import app.model.UserPoints;

public final class PointsProductClickListener implements View.OnClickListener {
    public final int action;
    public final PointsProductDetailActivity activity;

    public PointsProductClickListener(PointsProductDetailActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int action = this.action;
        PointsProductDetailActivity activity = this.activity;
        switch (action) {
            case 0: {
                activity.finish();
                return;
            }
            case 1:
                PointsProduct product = activity.product;
                // Without a loaded product the tap is ignored. Without loaded points status, a
                // toast asks the user to wait.
                if (product != null) {
                    // Checks run in a fixed order, and the first failure wins. Real-name
                    // verification blocks only when the account requires it and is neither
                    // approved nor whitelisted. Next, stock must be above zero, and then points
                    // must cover the price. For example, 80 points against a 100-point product
                    // shows the insufficient-points toast.
                    UserPoints userPoints = activity.status;
                    if (userPoints == null) {
                        activity.showToast("请等待积分信息加载完成");
                        return;
                    } else if (userPoints.getRealNameRequired() && !userPoints.getIdentityApproved() && !userPoints.getRedemptionWhitelisted()) {
                        new AlertDialog.Builder(activity).setTitle("请先完成实名认证").setMessage("完成实名认证后即可兑换商品。").setNegativeButton("稍后再说", null).setPositiveButton("去实名认证", new ClickActionListener(6, activity)).show();
                        return;
                    } else if (product.getStock() <= 0) {
                        activity.showToast("商品已售罄");
                        return;
                    } else if (userPoints.getPoints() < product.getPoints()) {
                        activity.showToast("积分不足，签到可积累积分");
                        return;
                    } else {
                        activity.startActivity(new Intent(activity, PointsCheckoutActivity.class).putExtra("productId", product.getId()));
                        return;
                    }
                } else {
                    return;
                }
            default: {
                activity.loadProduct();
                return;
            }
        }
    }
}
