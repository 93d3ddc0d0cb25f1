// Stand-in for fleet.compose.theme.text: the search-term matcher type.
package fleet.compose.theme.text

object TextMatching {
  interface Matcher
}
