/*
 * Stand-in for the HeyTap push SDK (served by no registry): the service for data messages sent
 * through the older push channel; it handles them like DataMessageCallbackService.
 */
package com.heytap.msp.push.service;

public class CompatibleDataMessageCallbackService extends DataMessageCallbackService {
}
