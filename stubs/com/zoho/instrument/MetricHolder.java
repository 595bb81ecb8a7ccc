/*
 * Stand-in for the monitoring library com.zoho.instrument, which no registry serves: only the members
 * this project calls. It keeps in memory what it is given and sends nothing over a network.
 */
package com.zoho.instrument;

public class MetricHolder {

    public enum MetricHolderType { REQUEST, LINE, HISTOGRAM }
}
