/*
 * The base address's answer: a list of endpoint address sets.
 */
package com.dranetor.fifa.http.entity

class ApiResp(val api: List<ApiEntity>?)
