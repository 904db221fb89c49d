/*
 * Distinguishes international competition formats from national ones.
 */
package nl.renmelix.data;

public enum CompetitionFormat {
    CompetitionFormatInternational,
    CompetitionFormatNational
}
