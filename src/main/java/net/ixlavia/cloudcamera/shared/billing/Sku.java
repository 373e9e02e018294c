/*
 * Catalog of the app's subscription products: each Sku ties a market key to a tier and a monthly
 * or annual term, and caches its last store price. A static list holds every key, newest first,
 * and lookups return the first match, so new keys are used for buying while old keys still resolve
 * when found among purchases. IsEquivalent and IsBetter compare products for BillingHelper.
 */
package net.ixlavia.cloudcamera.shared.billing;

import java.security.InvalidParameterException;
import java.util.ArrayList;

public class Sku
  {
    /**
     * level drives equivalence and ranking; canArmCameras is false only for NONE.
     */
    public enum SubType
      {
        NONE       (0, false),
        BASIC      (1, true),
        GOLD       (2, true),
        UNLIMITED  (3, true),
        TEST       (4, true);
        int level;
        boolean canArmCameras;

        SubType(int level, boolean canArmCameras)
          {
            this.level = level;
            this.canArmCameras = canArmCameras;
          }
      };
    //the friendly name of the sku
    String friendlyName;
    String marketKey;
    SubType subType;
    boolean annual;
    /**
     * Null until BillingHelper's refresh stores the store-reported price.
     */
    String price = null;

    Sku(String friendlyName, String marketKey, SubType subType, boolean annual)
      {
        this.marketKey = marketKey;
        this.subType = subType;
        this.annual = annual;
        this.friendlyName = friendlyName;
      }

    /**
     * Copies market key, tier and term from the first listed sku for that tier and term, and
     * throws when none exists, as for UNLIMITED annual.
     */
    public Sku(SubType subType, boolean annual) throws Exception
      {
        Sku sku = FindSku(subType, annual);

        if (sku == null)
          throw new InvalidParameterException("Not a valid sku");

        this.marketKey = sku.marketKey;
        this.subType = sku.subType;
        this.annual = sku.annual;
      }

    static ArrayList<Sku> skus = null;
    static ArrayList<String> skuNames = null;

    /**
     * skuNames mirrors the market keys in list order and is the key list BillingHelper queries.
     */
    static
      {
        skus = new ArrayList<Sku>();
        //newer skus first, as the list is searched in order
        skus.add(new Sku("Corporate", "corporate_monthly_2", SubType.UNLIMITED, false));
        skus.add(new Sku("Gold Annual", "gold_annual_2", SubType.GOLD, true));
        skus.add(new Sku("Gold Monthly", "gold_subs_monthly_2", SubType.GOLD, false));
        skus.add(new Sku("Basic Annual", "standard_annual_2", SubType.BASIC, true));
        skus.add(new Sku("Basic Monthly", "monthly_sub_standard_2", SubType.BASIC, false));
        //older skus
        skus.add(new Sku("Corporate", "corporate", SubType.UNLIMITED, false));
        skus.add(new Sku("Gold Annual", "annualsubsgold", SubType.GOLD, true));
        skus.add(new Sku("Gold Monthly", "monthlysubgold", SubType.GOLD, false));
        skus.add(new Sku("Basic Annual", "annualsubsbasic", SubType.BASIC, true));
        skus.add(new Sku("Basic Monthly", "monthlysubs", SubType.BASIC, false));

        skuNames = new ArrayList<String>();
        for (Sku sku : skus)
          {
            skuNames.add(sku.marketKey);
          }
      }

    public String GetFriendlyName()
      {
        return friendlyName;
      }

    public static Sku FindSku(SubType subType, boolean annual)
      {
        for (Sku sku : skus)
          {
            if (subType == sku.subType && annual == sku.annual)
              {
                return sku;
              }
          }

        return null;
      }

    public static Sku FindSku(String mkName)
      {
        for (Sku sku : skus)
          {
            if (mkName.equals(sku.marketKey))
              {
                return sku;
              }
          }

        return null;
      }

    public static void UpdatePrice(Sku sku, String price)
      {
        sku.price = price;
      }

    public static void UpdatePrice(String skuName, String price)
      {
        Sku sku = FindSku(skuName);

        if (sku != null)
          UpdatePrice(sku, price);
      }

    public static String GetPrice(String mkName)
      {
        Sku sku = FindSku(mkName);

        return GetPrice(sku);
      }

    public static String GetPrice(Sku sku)
      {
        return sku == null ? "$" : sku.price;
      }

    /**
     * Compares only tier level and term, so old and new keys for one product match: annualsubsgold
     * and gold_annual_2 are both GOLD annual.
     */
    public boolean IsEquivalent(Sku testSub)
      {
        return testSub.subType.level == subType.level && testSub.annual == annual;
      }

    /**
     * True when testSub ranks above this one: a higher tier ordinal wins, e.g. UNLIMITED over GOLD
     * since 3 > 2, and at equal level annual beats monthly.
     */
    public boolean IsBetter(Sku testSub)
      {
        //unlim is higher than gold, gold is higher than basic
        if (testSub.subType.ordinal() > this.subType.ordinal())
          return true;

        //prefer annual at the same level
        return ((testSub.subType.level == this.subType.level) && testSub.annual && !this.annual);
      }
  }
