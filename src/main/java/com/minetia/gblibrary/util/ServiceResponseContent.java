package com.minetia.gblibrary.util;

/**
 * The content type held by ServiceResponse. Nothing reads or writes its members, so it has none.
 */
public class ServiceResponseContent {

}
