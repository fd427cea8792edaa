// Regions of the sign-up countries, by country id: "code~postal code label~region id_name_..."
// (a postal code is asked where the label is given; no regions where the list is empty).
var RegionData = {US:"US~ZIP code~AL_Alabama_CA_California_NY_New York_TX_Texas",DE:"DE~Postleitzahl~"};
