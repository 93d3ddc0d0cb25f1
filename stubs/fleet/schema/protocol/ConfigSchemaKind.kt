// Stand-in for fleet.schema.protocol: the marker of a config schema kind.
package fleet.schema.protocol

interface ConfigSchemaKind
