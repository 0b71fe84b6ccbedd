/*
 * Declares an empty class with no fields or methods.
 */
package com.huawei.it.w3m.im.contact.task;

public class ManagerTeamInitializer
{
}
