/*
 * Plain data holder for one offer, filled field by field from the feed by OfferList and read
 * directly by its users.
 */
package com.veldavex.sdk.videolab;

/**
 * One offer of the videolab feed. Every field is a string and starts as "", so an offer that
 * lacks a value still encodes. tos is the number of seconds to watch it.
 */
public class VL_Offer
{
    public String id = "";
    public String title = "";
    public String body = "";
    public String clickURL = "";
    public String imgURL = "";
    public String domain = "";
    public String bidP = "";
    public String tos = "";
    public String h = "";
}
