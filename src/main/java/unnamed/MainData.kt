/*
 * Station settings from JSON; podcasts reuse Players with a feed URL.
 */
package unnamed

import com.renlelix.common.models.Players

data class MainData(val name: String?, val players: List<Players>?, val podcasts: List<Players>?)
