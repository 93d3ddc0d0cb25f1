// Stand-in for fleet.api.workspace.document: a document's media type and language.
package fleet.api.workspace.document

class MediaType

class LanguageId
