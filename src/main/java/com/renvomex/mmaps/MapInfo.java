package com.renvomex.mmaps;

/**
 * Holds one address search result: the address, its coordinates, street number, postal code,
 * region, province and city. Fields are public and mutable; the constructor stores each argument
 * as given, null included.
 */
class MapInfo {

  public String address;
  public String latitude;
  public String longitude;
  public String streetNumber;
  public String postalCode;
  public String region;
  public String province;
  public String city;

  public MapInfo(String address, String latitude, String longitude, String streetNumber,
      String postalCode, String region, String province, String city) {

    this.address = address;
    this.latitude = latitude;
    this.longitude = longitude;
    this.streetNumber = streetNumber;
    this.postalCode = postalCode;
    this.region = region;
    this.province = province;
    this.city = city;
  }

}
