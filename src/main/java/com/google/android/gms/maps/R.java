package com.google.android.gms.maps;

public final class R {
  private R() {}
  
  public static final class attr {
    public static final int ambientEnabled = 2130968621;
    
    public static final int backgroundColor = 2130968640;
    
    public static final int cameraBearing = 2130968703;
    
    public static final int cameraMaxZoomPreference = 2130968723;
    
    public static final int cameraMinZoomPreference = 2130968724;
    
    public static final int cameraTargetLat = 2130968745;
    
    public static final int cameraTargetLng = 2130968746;
    
    public static final int cameraTilt = 2130968747;
    
    public static final int cameraZoom = 2130968763;
    
    public static final int latLngBoundsNorthEastLatitude = 2130969079;
    
    public static final int latLngBoundsNorthEastLongitude = 2130969080;
    
    public static final int latLngBoundsSouthWestLatitude = 2130969081;
    
    public static final int latLngBoundsSouthWestLongitude = 2130969082;
    
    public static final int liteMode = 2130969173;
    
    public static final int mapId = 2130969176;
    
    public static final int mapType = 2130969177;
    
    public static final int uiCompass = 2130969482;
    
    public static final int uiMapToolbar = 2130969483;
    
    public static final int uiRotateGestures = 2130969484;
    
    public static final int uiScrollGestures = 2130969485;
    
    public static final int uiScrollGesturesDuringRotateOrZoom = 2130969486;
    
    public static final int uiTiltGestures = 2130969487;
    
    public static final int uiZoomControls = 2130969488;
    
    public static final int uiZoomGestures = 2130969489;
    
    public static final int useViewLifecycle = 2130969492;
    
    public static final int zOrderOnTop = 2130969515;
    
    private attr() {}
  }
  
  public static final class id {
    public static final int hybrid = 2131296546;
    
    public static final int none = 2131296685;
    
    public static final int normal = 2131296686;
    
    public static final int satellite = 2131296743;
    
    public static final int terrain = 2131296841;
    
    private id() {}
  }
  
  public static final class styleable {
    public static final int MapAttrs_ambientEnabled = 0;
    
    public static final int MapAttrs_backgroundColor = 1;
    
    public static final int MapAttrs_cameraBearing = 2;
    
    public static final int MapAttrs_cameraMaxZoomPreference = 3;
    
    public static final int MapAttrs_cameraMinZoomPreference = 4;
    
    public static final int MapAttrs_cameraTargetLat = 5;
    
    public static final int MapAttrs_cameraTargetLng = 6;
    
    public static final int MapAttrs_cameraTilt = 7;
    
    public static final int MapAttrs_cameraZoom = 8;
    
    public static final int MapAttrs_latLngBoundsNorthEastLatitude = 9;
    
    public static final int MapAttrs_latLngBoundsNorthEastLongitude = 10;
    
    public static final int MapAttrs_latLngBoundsSouthWestLatitude = 11;
    
    public static final int MapAttrs_latLngBoundsSouthWestLongitude = 12;
    
    public static final int MapAttrs_liteMode = 13;
    
    public static final int MapAttrs_mapId = 14;
    
    public static final int MapAttrs_mapType = 15;
    
    public static final int MapAttrs_uiCompass = 16;
    
    public static final int MapAttrs_uiMapToolbar = 17;
    
    public static final int MapAttrs_uiRotateGestures = 18;
    
    public static final int MapAttrs_uiScrollGestures = 19;
    
    public static final int MapAttrs_uiScrollGesturesDuringRotateOrZoom = 20;
    
    public static final int MapAttrs_uiTiltGestures = 21;
    
    public static final int MapAttrs_uiZoomControls = 22;
    
    public static final int MapAttrs_uiZoomGestures = 23;
    
    public static final int MapAttrs_useViewLifecycle = 24;
    
    public static final int MapAttrs_zOrderOnTop = 25;
    
    public static final int[] MapAttrs = new int[] { 
        2130968621, 2130968640, 2130968703, 2130968723, 2130968724, 2130968745, 2130968746, 2130968747, 2130968763, 2130969079, 
        2130969080, 2130969081, 2130969082, 2130969173, 2130969176, 2130969177, 2130969482, 2130969483, 2130969484, 2130969485, 
        2130969486, 2130969487, 2130969488, 2130969489, 2130969492, 2130969515 };
    
    private styleable() {}
  }
}
