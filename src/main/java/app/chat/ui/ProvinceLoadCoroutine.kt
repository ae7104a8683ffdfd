package app.chat.ui

import com.cysara.changliao.PointsAddressEditActivity
import com.cysara.changliao.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Reads the region tree shipped with the app (res/raw/regions.json: provinces, each with
 * "name" and "children" down to the districts), keeps it on the activity and hands it on.
 */
class ProvinceLoadCoroutine(
    private val activity: PointsAddressEditActivity,
    private val onLoaded: (JSONArray) -> Unit,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val provinces = try {
            withContext(Dispatchers.IO) {
                activity.resources.openRawResource(R.raw.regions).bufferedReader(Charsets.UTF_8).use { JSONArray(it.readText()) }
            }
        } catch (e: Exception) {
            activity.showMessage("省市区加载失败")
            return
        }
        activity.provinces = provinces
        onLoaded(provinces)
    }
}
