package com.elrofen.baseapp.event;

/**
 * Posted when the saved language changes; open screens rebuild in it.
 */
public class LangChangeEvent {
}
