/*
 * Marker kind object used to tag a configuration schema entry.
 */
package fleet.frontend.schema

import fleet.schema.protocol.ConfigSchemaKind

object PreferredRenderingApiKeyKind : ConfigSchemaKind
