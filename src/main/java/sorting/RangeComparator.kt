package sorting

/** The list sort orders under the name the conversation adapter imports. */
typealias RangeComparator = app.util.RangeComparator
