/*
 * Feeds one screen with a list of materials, taken from saved or recent storage according to the
 * source argument. Each emitted list goes into the materials state, and item taps become
 * navigation messages. Both subscriptions start in onCreate and last until the model is destroyed.
 */
package ru.welsavia.sbervs.ui.localmaterials

import io.reactivex.Observable
import me.dmdev.rxpm.PresentationModel
import ru.welsavia.sbervs.domain.downloads.GetSavedMaterialsInteractor
import ru.welsavia.sbervs.domain.material.GetRecentMaterialsInteractor
import ru.welsavia.sbervs.domain.material.Material
import ru.welsavia.sbervs.ui.MaterialSelected
import ru.welsavia.sbervs.ui.common.ScreenPm

class LocalMaterialsPm(
    source: LocalMaterialsSource,
    getRecentMaterialsInteractor: GetRecentMaterialsInteractor,
    getSavedMaterialsInteractor: GetSavedMaterialsInteractor
) : ScreenPm() {

    /**
     * Chosen once at construction. The when has no else branch, so a new enum value needs a case
     * here.
     */
    private val localMaterialsSource: Observable<List<Material>> =
        when (source) {
            LocalMaterialsSource.DOWNLOADS -> getSavedMaterialsInteractor.execute()
            // Recent materials are stored oldest first, show the newest on top
            LocalMaterialsSource.RECENT -> getRecentMaterialsInteractor.execute()
                .map { it.toList().reversed() }
        }

    val materials = PresentationModel.State<List<Material>>()

    val materialSelected = PresentationModel.Action<Material>()

    override fun onCreate() {
        super.onCreate()

        // Leave the screen once there is nothing left to show
        localMaterialsSource
            .doOnNext {
                // doOnNext runs before subscribe passes the value on, so an empty list still
                // reaches the materials state after the back action fires.
                if (it.isEmpty()) backAction.consumer.accept(Unit)
            }
            .subscribe(materials.consumer)
            .untilDestroy()

        materialSelected.observable
            .subscribe {
                sendNavigationMessage(MaterialSelected(it))
            }
            .untilDestroy()
    }
}
