/*
 * Immutable event that carries one RecordSnapshot, set at construction and read through getResult.
 */
package com.ixtatix.instantphr.iphr.holder;

import com.ixtatix.instantphr.iphr.model.RecordSnapshot;

public class RecordEvent {

 public RecordEvent(RecordSnapshot result) {
  this.result = result;
 }

 private RecordSnapshot result;

 public RecordSnapshot getResult() {
  return result;
 }

}
