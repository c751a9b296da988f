/*
 * Slews the telescope to a catalog star, looked up by its HR number.
 */
package eu.jalnotro.smart_radio_telescope.viewmodel

import eu.jalnotro.smart_radio_telescope.data.StarCatalog

fun TelescopeViewModel.gotoStar(hr: Int) {
    // An unknown HR number returns without slewing.
    val s = StarCatalog.getByHr(hr) ?: return
    val cur = settings.value
    slew { api.gotoRaDec(s.ra_deg, s.dec_deg, cur.lat, cur.lon) }
}
