package com.bravano.vvportal.qr;

import java.io.Serializable;

public class ServiceEntry implements Serializable {
}
