package search

/** One source's answer to a search: its name, the number of entries, the raw response; isSelected marks the source picked in the list. */
class SearchResultGroup(val name: String, val count: Int, val rawData: String, var isSelected: Boolean = false)
