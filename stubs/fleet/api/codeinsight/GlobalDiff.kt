// Stand-in for fleet.api.codeinsight: the side effects of a file operation (none are tracked).
package fleet.api.codeinsight

class GlobalDiff
