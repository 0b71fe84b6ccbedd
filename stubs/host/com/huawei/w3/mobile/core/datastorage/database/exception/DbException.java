/*
 * Stand-in for the host framework: a failure of the local database layer.
 */
package com.huawei.w3.mobile.core.datastorage.database.exception;

public class DbException extends Exception {

    private static final long serialVersionUID = 1L;
}
