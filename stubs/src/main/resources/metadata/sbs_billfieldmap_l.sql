-- Stand-in for the host platform: the multilingual name table of the field mappings (sbs_billfieldmapping).
CREATE TABLE T_SBS_BILLFIELDMAP_L (
  FPKID BIGINT PRIMARY KEY,
  FID BIGINT,
  FLOCALEID VARCHAR(20),
  FNAME VARCHAR(200)
);
