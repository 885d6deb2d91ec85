/*
 * A server reply whose one field, app_record, may be null.
 */
package com.dranetor.fifa.http.entity

class MainDefaultValueEntity(val app_record: String?)
