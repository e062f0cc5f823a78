/*
 * Serializable link between a service, its type, its series and a web URL id.
 */
package com.bravano.vvportal.qr;

import java.io.Serializable;

/**
 * A service (a web page) that a series offers.
 */
public class ServiceEntry implements Serializable {

    public int serviceId;
    public int serviceType;
    public int seriesId;
    public int webUrlId;
}
