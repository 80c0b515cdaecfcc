/*
 * Empty marker event; it carries no data, only its type.
 */
package com.tallanix.chat.service.event;

public class FinishEvent {
}
