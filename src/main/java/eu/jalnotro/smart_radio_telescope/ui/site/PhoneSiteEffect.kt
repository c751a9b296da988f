package eu.jalnotro.smart_radio_telescope.ui.site

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import eu.jalnotro.smart_radio_telescope.site.PhoneLocation
import eu.jalnotro.smart_radio_telescope.site.SitePolicy
import eu.jalnotro.smart_radio_telescope.viewmodel.TelescopeViewModel

/**
 * Acts on a pending phone-site request: asks for location permission when needed
 * and hands the request to the view model for the location fix. See [PhoneLocation].
 */
@Composable
fun PhoneSiteEffect(vm: TelescopeViewModel) {
    val context = LocalContext.current
    val request by vm.phoneSiteRequest.collectAsState()
    // The callback reads the current request, not the captured one. If the request is no longer
    // InFlight by then, the result is ignored.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        val inFlight = vm.phoneSiteRequest.value as? SitePolicy.PhoneSiteRequest.InFlight
            ?: return@rememberLauncherForActivityResult
        if (SitePolicy.anyGranted(grants)) {
            vm.takePhoneFix(inFlight.connection)
        } else {
            // A denial still resolves the in-flight request. It reports no location, with failure
            // DENIED.
            vm.phoneSiteResult(inFlight.connection, null, SitePolicy.PhoneFixFailure.DENIED)
        }
    }
    // Keyed on request, so the effect runs again whenever the request changes. Any state other
    // than Wanted does nothing.
    LaunchedEffect(request) {
        val wanted = request as? SitePolicy.PhoneSiteRequest.Wanted ?: return@LaunchedEffect
        // Claim the request first; if it is already in flight, stop here.
        if (!vm.markPhoneSiteInFlight()) return@LaunchedEffect
        // When permission is already held, the dialog is skipped and the fix is taken straight
        // away.
        if (PhoneLocation.granted(context)) {
            vm.takePhoneFix(wanted.connection)
        } else {
            permissionLauncher.launch(PhoneLocation.PERMISSIONS)
        }
    }
}
