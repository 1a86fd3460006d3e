package com.renvomex.mmaps;

/**
 * Holds a place's title, address fields and phone. Fields are public and mutable; the constructor
 * stores each argument as given, null included.
 */
class MapInfo {

  public String title;
  public String street;
  public String city;
  public String province;
  public String region;
  public String postalCode;
  public String country;
  public String phone;

  public MapInfo(String title, String street, String city, String province,
      String region, String postalCode, String country, String phone) {

    this.title = title;
    this.street = street;
    this.city = city;
    this.province = province;
    this.region = region;
    this.postalCode = postalCode;
    this.country = country;
    this.phone = phone;
  }

}
