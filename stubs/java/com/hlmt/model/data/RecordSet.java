/*
 * Stand-in for com.hlmt.model.data.RecordSet of the hlmt blood-pressure-meter library: the readings
 * read from the meter, each {id, time ms, systolic, diastolic, pulse}.
 */
package com.hlmt.model.data;

import java.util.ArrayList;

public class RecordSet extends ArrayList<long[]> {
}
