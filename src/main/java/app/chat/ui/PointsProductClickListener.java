package app.chat.ui;

import android.content.Intent;
import android.view.View;

import com.cysara.changliao.PointsCheckoutActivity;
import com.cysara.changliao.PointsProductDetailActivity;

import androidx.appcompat.app.AlertDialog;
import app.model.PointsProduct;
import app.model.UserPoints;

/**
 * action 0 closes the screen, 1 tries to redeem the product, and any other value reloads it.
 */
public final class PointsProductClickListener implements View.OnClickListener {
    public final int action;
    public final PointsProductDetailActivity activity;

    public PointsProductClickListener(PointsProductDetailActivity pointsProductDetailActivity, int i) {
        this.action = i;
        this.activity = pointsProductDetailActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int action = this.action;
        PointsProductDetailActivity pointsProductDetailActivity = this.activity;
        switch (action) {
            case 0: {
                int flag = PointsProductDetailActivity.defaultValue;
                pointsProductDetailActivity.finish();
                return;
            }
            case 1:
                PointsProduct owner = pointsProductDetailActivity.product;
                // Before the product has loaded, a redeem click does nothing.
                if (owner != null) {
                    UserPoints userPoints = pointsProductDetailActivity.status;
                    // Checks run in a fixed order: points loaded, real-name status, stock, then
                    // balance. The first one that fails shows its message and stops.
                    if (userPoints == null) {
                        pointsProductDetailActivity.showToast("请等待积分信息加载完成");
                        return;
                    } else if (userPoints.getRealNameRequired() && !userPoints.getIdentityApproved() && !userPoints.getRedemptionWhitelisted()) {
                        new AlertDialog.Builder(pointsProductDetailActivity).setTitle("请先完成实名认证").setMessage("完成实名认证后即可兑换商品。").setNegativeButton("稍后再说", null).setPositiveButton("去实名认证", new ClickActionListener(6, pointsProductDetailActivity)).show();
                        return;
                    } else if (owner.getStock() <= 0) {
                        pointsProductDetailActivity.showToast("商品已售罄");
                        return;
                    } else if (userPoints.getPoints() < owner.getPoints()) {
                        pointsProductDetailActivity.showToast("积分不足，签到可积累积分");
                        return;
                    } else {
                        // Checkout receives only the product id, under the "productId" extra.
                        pointsProductDetailActivity.startActivity(new Intent(pointsProductDetailActivity, PointsCheckoutActivity.class).putExtra("productId", owner.getId()));
                        return;
                    }
                } else {
                    return;
                }
            default: {
                int flag = PointsProductDetailActivity.defaultValue;
                pointsProductDetailActivity.loadProduct();
                return;
            }
        }
    }
}
