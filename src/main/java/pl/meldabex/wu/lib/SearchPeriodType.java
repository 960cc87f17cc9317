/*
 * Three period choices for a search, declared in the order DAYILY, WEEKLY, MONTHLY.
 */
package pl.meldabex.wu.lib;

public enum SearchPeriodType
{
    DAYILY,
    WEEKLY,
    MONTHLY
}
