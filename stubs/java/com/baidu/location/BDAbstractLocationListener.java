// Stand-in for com.baidu.location.BDAbstractLocationListener (Baidu location SDK): the abstract form of
// BDLocationListener that GeolocationPlugin extends.
package com.baidu.location;

public abstract class BDAbstractLocationListener implements BDLocationListener {
}
