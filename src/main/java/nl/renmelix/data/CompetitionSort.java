/*
 * Classifies a competition as men's, women's or youth, or unknown.
 */
package nl.renmelix.data;

public enum CompetitionSort {
    CompetitionSortUnknown,
    CompetitionSortMen,
    CompetitionSortWomen,
    CompetitionSortYouth,
}
