package fleet.frontend.places

import fleet.api.ProtocolPath
import fleet.multiplatform.shims.ConcurrentHashMap

/**
 * Pool for interning [ProtocolPath]s so that equal paths can share a single instance.
 */
data class SearchViewInternPool(val pathsPool: ConcurrentHashMap<ProtocolPath, ProtocolPath> = ConcurrentHashMap())
