/*
 * Declares an empty class that holds no state and has no behaviour.
 */
package com.huawei.it.w3m.im.contact.task;

public class UpdateManagerTeamRequest {
}
