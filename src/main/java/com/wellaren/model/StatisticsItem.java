/*
 * One label and value pair, both kept as display text.
 */
package com.wellaren.model;

public class StatisticsItem {
    public String label;
    public String value;
}
