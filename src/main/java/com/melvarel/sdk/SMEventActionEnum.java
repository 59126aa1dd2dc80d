/*
 * Kinds of SDK event; subclasses set Action to one of these, and the base default is
 * UserCustomEvent.
 */
package com.melvarel.sdk;

enum SMEventActionEnum
{
    SetInfo, PushReceived, PushOpened, ClickButton, ChangeLocation, UserCustomEvent, UserRegistration, UserUnregistration, UserLogin, UserLogout, ClickButtonCancel, InAppOptOut, MediaEvent, RegionOnEnter, RegionOnLeave, RegionIntersectionEnter, RegionIntersectionExit, TriggerExecutionRequest
}
